/*
 * Registers a new account from a sign-up form, then signs the user in, saves profile fields and
 * uploads a profile picture. RxBinding streams copy each text field into signUpUserInfo as the
 * user types, and the gender and birthday buttons hold their own selections. A throttled sign-up
 * click runs validateInput and then signUp, an RxJava chain of register, login, field update and
 * image upload, run on the IO scheduler and reported on the main thread. The picture comes from
 * the camera or gallery through the image source dialog, passes through a crop activity, and ends
 * up in profileBitmap, which signUp reads.
 */
package com.ixmeria.temppal.a2_login;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.d.ImageSourceDialog;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.DisplayUtils;
import com.ixmeria.temppal.event.ImagePicker;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.model.SignUpUserInfo;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.view.AccountInfoButtonView;
import com.ixmeria.temppal.view.AccountInfoDateButton;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.LocaleTag;
import com.brivelor.cloud.core.UserFields;
import com.brivelor.cloud.social.SocialLogin;
import com.brivelor.cloud.core.AppConfig;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SignUpActivity extends BaseActivity implements ImageSourceDialog.ImagePickerListener{

    private AccountInfoButtonView genderButton;
    private AccountInfoDateButton birthdayButton;

    private CircleImageView profileImageView;
    private SignUpUserInfo signUpUserInfo;
    private LoginManager facebookLoginManager;

    /**
     * Latest chosen picture. It is set by the camera or gallery result and replaced by the cropped
     * result. If it is still null when sign-up reaches the upload step, a bundled default image is
     * used.
     */
    private Bitmap profileBitmap;
    /**
     * File URI the crop activity writes into. It is set in cropImage and read back when the
     * CROP_IMAGE result arrives.
     */
    private Uri croppedImageUri;

    /**
     * Holds each sign-up chain started by a click, so onDestroy can stop any that are still
     * running.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * The three request codes are distinct so onActivityResult can tell which launched activity is
     * answering.
     */
    private static final int CAMERA = 1888;
    private static final int GALLERY = 100;
    private static final int CROP_IMAGE = 1889;
    /**
     * Content URI the camera writes its photo to. The gallery branch also overwrites it with the
     * picked image's URI.
     */
    private Uri cameraImageUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Created before the text bindings below, because each binding writes into it.
        signUpUserInfo = new SignUpUserInfo();

        TextView account_title_display_name_textview = (TextView) findViewById(R.id.sign_up_display_name_textview);
        TextView account_title_email_textview = (TextView) findViewById(R.id.sign_up_email_textview);

        EditText account_input_id = (EditText) findViewById(R.id.sign_up_id_editText);
        EditText account_input_password = (EditText) findViewById(R.id.sign_up_password_editText);
        EditText account_input_confirm_password = (EditText) findViewById(R.id.sign_up_confirm_password_editText);
        EditText account_input_display_name = (EditText) findViewById(R.id.sign_up_display_name_editText);
        EditText account_input_email = (EditText) findViewById(R.id.sign_up_email_editText);

        progressDialog.setMessage(getString(R.string.SIGN_UP_PHOTO_UPLOADING));

        account_title_display_name_textview.setText(Html.fromHtml(getString(R.string.SIGN_UP_DISPLAY_NAME)));
        account_title_email_textview.setText(Html.fromHtml(getString(R.string.SIGN_UP_EMAIL)));

        profileImageView = (CircleImageView) findViewById(R.id.sign_up_profile_imageView);

//        Layout
        genderButton = (AccountInfoButtonView) findViewById(R.id.sign_gender_layout);
        birthdayButton = (AccountInfoDateButton) findViewById(R.id.sign_birthday_layout);

        DisplayUtils.setupUI(this, findViewById(R.id.sign_up_layout));

        genderButton.setChoicesWithValues(getString(R.string.SIGN_UP_GENDER), R.array.gender_list, R.array.gender_list_value, false, new AccountInfoButtonView.OnSelectionListener() {
            @Override
            public void onValueSelected(String selectedItem) {
            }
        });
        genderButton.setItemNameHtmlTextView(getString(R.string.SIGN_UP_GENDER));
        genderButton.setHint(getString(R.string.SIGN_UP_CHOOSE_GENDER));
        // 19dp converted to pixels. On a 480dpi screen that is 19 × 3 = 57px.
        genderButton.setButtonEndMargin((int)convertDpToPixel(19));

        birthdayButton.setListener(new AccountInfoDateButton.OnDateSelectedListener() {
            @Override
            public void onDateSelected(org.joda.time.DateTime date) {
                // Future dates are ignored, so the button keeps its previous text and default
                // date.
                if(date.isAfter(org.joda.time.DateTime.now())){
                    return;
                }

                // For example, 5 March 1990 is shown as "1990/03/05". The date also becomes the
                // button's default, and signUp reads it back as the selected value.
                String buttonText = DateFormatCache.INSTANCE.format("yyyy/MM/dd", date);
                birthdayButton.setButtonText(buttonText);
                birthdayButton.setDefaultDate(date);

            }
        });
        birthdayButton.setItemNameTextView(getString(R.string.SIGN_UP_BIRTHDAY));
        birthdayButton.setHint(getString(R.string.SIGN_UP_CHOOSE_BIRTHDAY));
        birthdayButton.setButtonEndMargin((int)convertDpToPixel(19));


//        Strip trailing whitespace from the ID and lowercase it
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(account_input_id).map(charSequence -> String.valueOf(charSequence).replaceFirst("\\s+$", "").toLowerCase()).subscribe(id -> {
            signUpUserInfo.setUserId(String.valueOf(id));
        });

        com.jakewharton.rxbinding.widget.RxTextView.textChanges(account_input_password).subscribe(password -> {
            signUpUserInfo.setPassword(String.valueOf(password));
        });

        com.jakewharton.rxbinding.widget.RxTextView.textChanges(account_input_confirm_password).subscribe(confirmPassword -> {
            signUpUserInfo.setConfirmPassword(String.valueOf(confirmPassword));
        });

        com.jakewharton.rxbinding.widget.RxTextView.textChanges(account_input_display_name).subscribe(displayName -> {
            signUpUserInfo.setDisplayName(String.valueOf(displayName));
        });

        com.jakewharton.rxbinding.widget.RxTextView.textChanges(account_input_email).subscribe(email -> {
            signUpUserInfo.setEmail(String.valueOf(email));
        });


        // throttleFirst drops extra taps within one second, so a double tap does not start two
        // registrations.
        com.jakewharton.rxbinding.view.RxView.clicks(findViewById(R.id.sign_up_button)).throttleFirst(1, TimeUnit.SECONDS).subscribe(avoid -> {

            // Nothing is sent and no progress dialog appears unless every check passes.
            if(!validateInput(signUpUserInfo))  return;

            subscriptions.add(signUp());

        });

        com.jakewharton.rxbinding.view.RxView.clicks(findViewById(R.id.sign_up_profile_imageView)).throttleFirst(1, TimeUnit.SECONDS).subscribe(
                avoid -> {
                    showImageSourceDialog();
                }
        );


        // An email passed in the launching intent pre-fills the field. The binding above then
        // copies it into signUpUserInfo.
        String email = getIntent().getStringExtra(Intent.EXTRA_EMAIL);
        if(email != null) account_input_email.setText(email);

        facebookLoginManager = LoginManager.getInstance();
    }

    @Override
    protected void onDestroy() {

        // Stops any sign-up chain still in flight, so its callbacks do not run against a destroyed
        // activity.
        subscriptions.unsubscribe();

        // Logs out of Facebook only when an access token is present, so the login session does not
        // outlive this screen.
        if(facebookLoginManager != null && com.facebook.AccessToken.getCurrentAccessToken() != null)
            facebookLoginManager.logOut();

        super.onDestroy();
    }

    /**
     * Shows the camera/gallery chooser anchored to the bottom of the window. Its two callbacks are
     * onFirstSelected and onSecondSelected.
     */
    private void showImageSourceDialog(){
        ImageSourceDialog dialog = new ImageSourceDialog(SignUpActivity.this,getResources().getString(R.string.DIALOG_SELECT_IMAGE_CAMERA),
                getResources().getString(R.string.DIALOG_SELECT_IMAGE_GALLERY));
        dialog.setListener(this);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(wmlp);
        dialog.show();
    }

    /**
     * Shows the progress dialog and returns the subscription for the whole chain. Each step starts
     * only after the previous one emits: register, then log in with the same ID and password, then
     * update the profile fields, then upload the picture. An error at any step skips the rest and
     * goes to onError.
     */
    private Subscription signUp(){

        progressDialog.show();

        return signUpUserInfo.valueObservable()
                .flatMap(signUpUserInfo -> KiiRepository.INSTANCE.registerUser(signUpUserInfo))
                .flatMap(signUpUserInfo -> KiiRepository.INSTANCE.login(signUpUserInfo.getUserId(), signUpUserInfo.getPassword()))
                .flatMap((User newUser) -> {
                    UserFields userFields = new UserFields();
                    userFields.setDisplayName(signUpUserInfo.getDisplayName());
                    userFields.setLocale(new LocaleTag(Locale.getDefault()));

                    // An empty selected value means the user picked nothing. In that case the
                    // gender or birthday key is left out instead of being saved as empty.
                    if(!genderButton.getSelectedValue().equals(""))
                        userFields.set("gender", genderButton.getSelectedValue());

                    if (!birthdayButton.getSelectedValue().equals(""))
                        userFields.set("birthday", birthdayButton.getSelectedValue());

                    userFields.setCountry(Locale.getDefault().getCountry());

                    return KiiRepository.INSTANCE.updateUserInfo(newUser, userFields, signUpUserInfo.getEmail(),"");
                })
                .flatMap(user -> {
                    // Without a chosen picture, the bundled default image is decoded so every
                    // account gets a profile image.
                    if(profileBitmap == null) profileBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user_default_image);
                    return  uploadProfileImage(user, profileBitmap);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onCompleted() {
                        // The activity closes only after the full chain, including the upload, has
                        // completed.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), R.string.TOAST_SIGN_UP_SUCCESS, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        // The failure message is shown to the user and logged. The activity stays
                        // open so the form can be resubmitted.
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        Log.e("LOGIN RX Subscriber:", String.valueOf(e.getMessage()));
                    }

                    @Override
                    public void onNext(File file) {
                        // Connect the Facebook access token passed in the intent, if any
                        if(getIntent().hasExtra("facebook_accesstoken_string") && !getIntent().getStringExtra("facebook_accesstoken_string").isEmpty()){
                            SocialLogin socialLogin = AppConfig.socialConnect(SocialLogin.SocialProvider.SOCIALNETWORK_CONNECTOR);

                            Bundle token = new Bundle();
                            token.putParcelable("provider", com.brivelor.cloud.social.SocialLogin.SocialProvider.FACEBOOK);
                            token.putString("accessToken", getIntent().getStringExtra("facebook_accesstoken_string"));
                            socialLogin.link(null, token, new com.brivelor.cloud.core.callback.CallbackAdapter(){
                                @Override
                                public void onFinish(SocialLogin.SocialProvider provider, User user, Exception exception) {
                                    super.onFinish(provider, user, exception);
                                }
                            });
                        }

                    }
                });
    }

    /**
     * Grants access to the "myProfile" bucket, saves an object in it, writes the bitmap to
     * app-private storage, then uploads that file against the saved object. The returned
     * observable emits whatever uploadFile emits.
     */
    private Observable<File> uploadProfileImage(User user, Bitmap bitmap) {

        return KiiRepository.INSTANCE.grantBucketAccess(user, "myProfile").flatMap(new Func1<User, Observable<KiiModel>>() {
            @Override
            public Observable<KiiModel> call(User currentUser) {
                return KiiRepository.INSTANCE.saveObject(currentUser, "myProfile",
                        true, new String[]{"profile", "MyImage"});
            }
        }).flatMap(new Func1<KiiModel, Observable<File>>() {
            @Override
            public Observable<File> call(KiiModel ixmeriaProfile) {

                // The file is named after the username, for example "bob42_profile.jpg", in the
                // app's internal files directory.
                String profileImageName = user.getUsername() +"_profile" + ".jpg";
                File profileImage = new File(getFilesDir().getAbsolutePath(), profileImageName);
                CacheHelper.INSTANCE.saveBitmap(bitmap, profileImage, 10);

                return KiiRepository.INSTANCE.uploadFile(ixmeriaProfile.getObject(), profileImage);
            }
        });
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with a matching toast.
     * Password mismatch is checked first, then the ID, password, display name and email. For
     * example, the ID "ab" passes the alphanumeric check but fails the 3–64 length check.
     */
    private boolean validateInput(SignUpUserInfo signUpUserInfo){

        if(!signUpUserInfo.getPassword().equals(signUpUserInfo.getConfirmPassword())){
            Toast.makeText(getApplicationContext(), R.string.TOAST_PASSWORD_NOT_MATCH, Toast.LENGTH_SHORT).show();
            return false;

        }else if(signUpUserInfo.getUserId().equals("")){
            Toast.makeText(getApplicationContext(), R.string.TOAST_PLEASE_ENTER_ID, Toast.LENGTH_SHORT).show();
            return false;

        }else if(!signUpUserInfo.getUserId().matches("[A-Za-z0-9]+")){
            Toast.makeText(getApplicationContext(), R.string.TOAST_ID_MUST_USE_ALPHANUMERIC, Toast.LENGTH_SHORT).show();
            return false;

        }else if(!(signUpUserInfo.getUserId().length() >= 3 && 64 >= signUpUserInfo.getUserId().length())){
            Toast.makeText(getApplicationContext(), R.string.TOAST_ID_LENGTH_MUST_BE, Toast.LENGTH_SHORT).show();
            return false;

        }else if(signUpUserInfo.getPassword().equals("")){
            Toast.makeText(getApplicationContext(), R.string.TOAST_PLEASE_ENTER_PASSWORD, Toast.LENGTH_SHORT).show();
            return false;

        }else if(!(signUpUserInfo.getPassword().length() >= 4 && 20 >= signUpUserInfo.getPassword().length())){
            Toast.makeText(getApplicationContext(), R.string.TOAST_PASSWORD_LENGTH_MUST_BE, Toast.LENGTH_SHORT).show();
            return false;

        }else if(signUpUserInfo.getDisplayName().equals("")){
            Toast.makeText(getApplicationContext(), R.string.TOAST_PLEASE_ENTER_DISPLAY_NAME, Toast.LENGTH_SHORT).show();
            return false;

        }else if(!(signUpUserInfo.getDisplayName().length() >= 1 && 20 >= signUpUserInfo.getDisplayName().length())){
            Toast.makeText(getApplicationContext(), R.string.TOAST_DISPLAY_NAME_LENGTH_MUST_BE, Toast.LENGTH_SHORT).show();
            return false;

        }else if(signUpUserInfo.getEmail().equals("")){
            Toast.makeText(getApplicationContext(), R.string.TOAST_PLEASE_ENTER_EMAIL, Toast.LENGTH_SHORT).show();
            return false;

        }else if(!Patterns.EMAIL_ADDRESS.matcher(signUpUserInfo.getEmail()).matches()){
            Toast.makeText(getApplicationContext(), R.string.TOAST_EMAIL_FORMAT_ERROR, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onFirstSelected() {

        // The flag emitted here is true only if camera and both storage permissions are granted.
        // When it is false, nothing happens.
        com.tbruyelle.rxpermissions.RxPermissions.getInstance(SignUpActivity.this)
               .request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
               .subscribe(isGranted -> {
                   if (isGranted) {
                       Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                       // Exposed as a content URI so the camera app can write to the file in the
                       // external cache.
                       cameraImageUri = ImagePicker.contentUri(this, new File(getExternalCacheDir(), "camera.jpg"));
                       cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                       startActivityForResult(cameraIntent, CAMERA);
                   }
               });
    }

    @Override
    public void onSecondSelected() {
        // Opens the gallery picker. No permission request is made on this path.
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Loads the full photo first, so profileBitmap holds the uncropped image if the crop is
        // cancelled. It then crops the same camera.jpg file.
        if (requestCode == CAMERA && resultCode == RESULT_OK) {
            try {
                if (cameraImageUri != null) {
                    profileBitmap = MediaStore.Images.Media
                            .getBitmap(getContentResolver(), cameraImageUri);
                    cropImage(ImagePicker.contentUri(this, new File(getExternalCacheDir(), "camera.jpg")));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (requestCode == GALLERY && resultCode == RESULT_OK) {
            // The picked image is decoded into profileBitmap before cropping, for the same
            // fallback reason as the camera branch.
            Uri fullPhotoUri = data.getData();
            InputStream in_s = null;
            try {
                in_s = getContentResolver().openInputStream(fullPhotoUri);
            } catch (FileNotFoundException e) {
                Log.e("FileNotFound",e.getMessage());
            }
            profileBitmap = BitmapFactory.decodeStream(in_s);
            if (in_s != null) {
                try {
                    in_s.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The picked URI is stored in cameraImageUri and passed to the crop step.
            cameraImageUri = data.getData();
            if (cameraImageUri != null) cropImage(data.getData());

        }

        // The crop result replaces profileBitmap and is the only branch that updates the image
        // view. A cancelled crop leaves the view unchanged.
        if (requestCode == CROP_IMAGE && resultCode == RESULT_OK) {

            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                        getContentResolver(), croppedImageUri);

                profileImageView.setImageBitmap(bitmap);
                profileBitmap = bitmap;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Requests a square (1:1) JPEG crop. It writes to camera2.jpg instead of returning data in the
     * intent, so the CROP_IMAGE branch reads the file through croppedImageUri.
     */
    private void cropImage(Uri imageUri) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("return-data", false);

        // This file is separate from the camera.jpg input, so the crop output does not overwrite
        // its own source.
        croppedImageUri = Uri.fromFile(new File(getExternalCacheDir(), "camera2.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, croppedImageUri);

        startActivityForResult(intent, CROP_IMAGE);
    }

    /**
     * Scales by density relative to the 160dpi baseline. At 320dpi, 19dp becomes 19 × 2 = 38px.
     */
    private float convertDpToPixel(float dp) {
        Resources resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
}
