/*
 * Shows and edits one stored user's profile, found by the login name passed in the intent. As the
 * user edits, each picker and text field copies its value into a FormData instance. Saving runs an
 * Rx chain: it validates FormData, builds a UserFields body, fetches the remote user by access
 * token, updates it, optionally uploads a new profile picture, then converts the result, stores it
 * locally and refreshes the views. A new picture comes from the camera through ImagePicker or from
 * the gallery, passes through a crop activity, and ends up in selectedBitmap, which the save chain
 * reads. The long-running subscriptions are gathered in one CompositeSubscription and cancelled in
 * onDestroy.
 */
package com.ixmeria.temppal.b2_account_info;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.d.ImageSourceDialog;
import com.ixmeria.temppal.d.LoginNameDialog;
import com.ixmeria.temppal.d.PasswordChangeDialog;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.ImagePicker;
import com.ixmeria.temppal.event.RecordingListener;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.view.AccountInfoButtonView;
import com.ixmeria.temppal.view.AccountInfoDateButton;
import com.ixmeria.temppal.view.AccountInfoNumberPicker;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.UserFields;
import com.tbruyelle.rxpermissions.RxPermissions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AccountInfoActivity extends BaseActivity
    implements ImageSourceDialog.ImagePickerListener {

  /**
   * Holds the cached-image load, the login-status checks, the save chains and the password-change
   * chains so onDestroy can cancel them in one call; the text-change subscriptions in
   * setupListeners are not added here.
   */
  private final CompositeSubscription subscriptions = new CompositeSubscription();
  /**
   * Filled by the inject call in onCreate, so it is only usable after that call; onResume reads
   * the reader user id from it.
   */
  AppPreferences appPreferences;
  private CircleImageView profileImage;
  private AccountInfoButtonView countryButton;
  private AccountInfoButtonView genderButton;
  private AccountInfoButtonView bloodButton;
  private AccountInfoDateButton birthdayButton;
  private AccountInfoNumberPicker heightPicker;
  private AccountInfoNumberPicker weightPicker;
  private TextView idTextView;
  private EditText nameEditText;
  private EditText passwordEditText;
  private EditText emailEditText;
  private EditText phoneEditText;
  /**
   * The account being edited. A successful save or password change replaces it with the stored
   * result. The validation step compares against it to tell which text fields changed.
   */
  private RealmKiiUser user;
  private ProgressDialog progressDialog;
  /**
   * Output file of the crop activity (camera2.jpg in the external cache). startCrop sets it, and
   * the crop result (request 1889) reads the cropped picture back from it.
   */
  private Uri cameraUri;
  /**
   * Collects the values the user has touched; fields still null are left out when the update body
   * is built.
   */
  private AccountInfoActivity.FormData formData;
  private Button saveButton;
  /**
   * Written by the second map of the save chain and read by the later update step, so those steps
   * must run in order within the same subscription.
   */
  private UserFields updateBody;
  /**
   * The picture chosen by the user; when it is non-null, the save chain uploads it after updating
   * the user fields.
   */
  private Bitmap selectedBitmap;
  /**
   * Source image of the current crop; it is only checked for null before startCrop is called.
   */
  private Uri cropUri;
  private Button facebookButton;
  private ImagePicker imagePicker;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before anything reads appPreferences, which first happens in onResume.
    MyApp.getAppComponent().inject(this);

    setContentView(R.layout.activity_account_info);

    // Built early so that the picker exists when onRestoreInstanceState, which runs after
    // onCreate, hands saved state to it.
    initImagePicker();

    Intent intent = getIntent();
    String displayLoginName = intent.getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
    // Everything below dereferences user without a null check, so the extra must name a user that
    // is already in the local store.
    this.user = RealmDataStore.INSTANCE.getUserByLoginName(displayLoginName);

    // Every field starts null, meaning "not changed"; the text fields become non-null once
    // setupListeners subscribes to them.
    this.formData = new AccountInfoActivity.FormData();

    this.saveButton = (Button) findViewById(R.id.account_save_button);

    TextView usernameTextView = (TextView) findViewById(R.id.account_info_user_name);
    this.profileImage = (CircleImageView) findViewById(R.id.sign_up_profile_imageView);
    this.countryButton = (AccountInfoButtonView) findViewById(R.id.account_info_country);
    this.genderButton = (AccountInfoButtonView) findViewById(R.id.account_info_gender);
    this.bloodButton = (AccountInfoButtonView) findViewById(R.id.account_info_blood);
    this.birthdayButton = (AccountInfoDateButton) findViewById(R.id.account_info_birthday);
    this.heightPicker = (AccountInfoNumberPicker) findViewById(R.id.account_info_height);
    this.weightPicker = (AccountInfoNumberPicker) findViewById(R.id.account_info_weight);
    this.idTextView = (TextView) findViewById(R.id.account_info_id_textview);
    this.nameEditText = (EditText) findViewById(R.id.account_info_name_editText);
    this.passwordEditText = (EditText) findViewById(R.id.account_info_password_editText);
    this.emailEditText = (EditText) findViewById(R.id.account_info_email_editText);
    this.phoneEditText = (EditText) findViewById(R.id.account_info_phone_editText);

    // Not cancellable, so the user cannot dismiss it while a save is running; saveAccountInfo
    // shows it and both terminal callbacks dismiss it.
    this.progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.SIGN_UP_PHOTO_UPLOADING));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);

    usernameTextView.setText(user.getDisplayName());
    // For example, "2000/01/31" throws in the dash parser and is then read by the slash parser. A
    // string that matches neither format makes the second parse throw out of onCreate.
    if (!user.getBirthday().equals("")) {
      // the birthday may be stored in dash format or in slash format
      org.joda.time.DateTime date;
      try {
        date = DateFormatCache.INSTANCE.getFormatter("yyyy-MM-dd").parseDateTime(user.getBirthday());
      } catch (Exception e1) {
        date = DateFormatCache.INSTANCE.getFormatter("yyyy/MM/dd").parseDateTime(user.getBirthday());
      }
      birthdayButton.setDefaultDate(date);
    }
    // Runs before setupListeners, so the text-change subscriptions receive the filled-in text as
    // their first values.
    updateViews();

    // Looks up a cached "<loginName>_profile.jpg" for this login name and, if one is found, shows
    // it in place of the layout's placeholder picture.
    subscriptions.add(CacheHelper.INSTANCE.loadCachedFile(this,
        user.getLoginName(), user.getLoginName() + "_profile.jpg")
        .subscribe(new Subscriber<File>() {
          @Override
          public void onCompleted() {
          }

          @Override
          public void onError(Throwable e) {
            if (e instanceof NoSuchElementException) {
              // do nothing since this is normal
            } else {
              e.printStackTrace();
            }
          }

          @Override
          public void onNext(File file) {
            ((BitmapDrawable) profileImage.getDrawable()).getBitmap().recycle();
            // The previous drawable's bitmap is recycled on the line above to free its memory
            // before the decoded file replaces it; this requires the current drawable to be a
            // BitmapDrawable.
            profileImage.setImageBitmap(TemperatureConverter.decodeScaledBitmap(file, 400, 400));
          }
        }));

    this.facebookButton = (Button) findViewById(R.id.connect_facebook_button);
    // The connect button is always hidden on this screen.
    this.facebookButton.setVisibility(View.GONE);

    setupListeners(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume and compares the login name with the reader user id from preferences;
    // each returned subscription is kept until onDestroy.
    subscriptions.add(CacheHelper.INSTANCE
            .checkLoginStatus(
                    this, user.getLoginName(), appPreferences.getReaderUserId()));
  }

  @Override
  protected void onDestroy() {
    // release the profile bitmap
    ((BitmapDrawable) profileImage.getDrawable()).getBitmap().recycle();
    // Detaches the recycled bitmap so the view never draws it again.
    profileImage.setImageBitmap(null);
    // Cancels any save or password chain still running, so its callbacks do not touch views after
    // the activity is gone.
    subscriptions.unsubscribe();
    super.onDestroy();
  }

  /**
   * Wires every control so that each user choice is written into formData; nothing is sent until
   * the save button is pressed.
   */
  private void setupListeners(final Context context) {

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each tap starts a new save chain, and each chain reads formData as it stands when that
        // chain subscribes.
        subscriptions.add(saveAccountInfo());
      }
    });

    profileImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The activity listens to the dialog: the first option (camera) arrives in onFirstSelected
        // and the second option (gallery) in onSecondSelected.
        ImageSourceDialog imageSourceDialog = new ImageSourceDialog(context,
            context.getResources().getString(R.string.DIALOG_SELECT_IMAGE_CAMERA),
            context.getResources().getString(R.string.DIALOG_SELECT_IMAGE_GALLERY));
        imageSourceDialog.setListener(AccountInfoActivity.this);
        WindowManager.LayoutParams lp = imageSourceDialog.getWindow().getAttributes();
        // Anchors the chooser at the bottom of the screen.
        lp.gravity = Gravity.BOTTOM;
        imageSourceDialog.getWindow().setAttributes(lp);
        imageSourceDialog.show();
      }
    });

    // The picked value is turned into a country code, and the button text is taken from the locale
    // rather than from the list. For example, code "JP" shows "Japan" under an English default
    // locale.
    countryButton.setChoicesWithValues(getString(R.string.COUNTRY), R.array.country_list,
        R.array.country_list_value, true, new AccountInfoButtonView.OnSelectionListener() {
          @Override
          public void onValueSelected(String selectedValue) {
            formData.countryCode = TemperatureConverter.toCountryCode(selectedValue);
            Locale loc = new Locale("", formData.countryCode);
            countryButton.setButtonText(loc.getDisplayCountry());
          }
        });

    genderButton.setChoicesWithValues(getString(R.string.GENDER), R.array.gender_list,
        R.array.gender_list_value, false, new AccountInfoButtonView.OnSelectionListener() {
          @Override
          public void onValueSelected(String selectedValue) {
            // The value from the parallel value array is stored unchanged.
            formData.gender = selectedValue;
          }
        });

    // Uses setChoices, which has no separate value array, so the text the user picks is the value
    // that is stored.
    bloodButton.setChoices(getString(R.string.BLOOD_TYPE), R.array.blood_list,
        false, new AccountInfoButtonView.OnSelectionListener() {
          @Override
          public void onValueSelected(String selectedValue) {
            formData.bloodType = selectedValue;
          }
        });

    birthdayButton.setItemNameTextView(getString(R.string.BIRTHDAY));
    birthdayButton.setListener(new AccountInfoDateButton.OnDateSelectedListener() {
      @Override
      public void onDateSelected(org.joda.time.DateTime date) {
        // Stored in dash form, for example "1990-04-05". Resetting the default date makes the
        // picker reopen on the date just chosen.
        formData.birthday = DateFormatCache.INSTANCE.format("yyyy-MM-dd", date);
        birthdayButton.setButtonText(formData.birthday);
        birthdayButton.setDefaultDate(date);
      }
    });

    heightPicker.setItemAndHint(getString(R.string.HEIGHT),
        getString(R.string.CHOOSE_HEIGHT));
    heightPicker.setupUnitSelection(R.array.height_list, R.array.height_list_value,
        250.0f, 45.0f, 0.1f);
    // The picker reports unit and value together, and both are kept as strings.
    heightPicker.setListener(new AccountInfoNumberPicker.UnitValueListener() {
      @Override
      public void onValueSelected(String selectedUnit, String selectedValue) {
        formData.heightUnit = selectedUnit;
        formData.height = selectedValue;
      }
    });

    weightPicker.setItemAndHint(getString(R.string.WEIGHT),
        getString(R.string.CHOOSE_WEIGHT));
    weightPicker.setupUnitSelection(R.array.weight_list, R.array.weight_list_value,
        300.0f, 1.0f, 0.1f);
    weightPicker.setListener(new AccountInfoNumberPicker.UnitValueListener() {
      @Override
      public void onValueSelected(String selectedUnit, String selectedValue) {
        formData.weightUnit = selectedUnit;
        formData.weight = selectedValue;
      }
    });

    idTextView.setText(user.getLoginName());
    // The login name is only displayed here; tapping it opens the login name dialog, which gets no
    // listener from this class.
    idTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showLoginNameDialog();
      }
    });

    // Not focusable, so no text can be typed into it; a tap opens the change-password dialog
    // instead.
    passwordEditText.setFocusable(false);
    passwordEditText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showChangePasswordDialog();
      }
    });

    // push changes to form data
    com.jakewharton.rxbinding.widget.RxTextView.textChanges(nameEditText).subscribe(new Action1<CharSequence>() {
      @Override
      public void call(CharSequence charSequence) {
        // textChanges also emits the current text when it subscribes, so displayName, email and
        // phoneNumber start from what updateViews wrote instead of null.
        formData.displayName = String.valueOf(charSequence);
      }
    });
    com.jakewharton.rxbinding.widget.RxTextView.textChanges(emailEditText).subscribe(new Action1<CharSequence>() {
      @Override
      public void call(CharSequence charSequence) {
        formData.email = String.valueOf(charSequence);
      }
    });
    com.jakewharton.rxbinding.widget.RxTextView.textChanges(phoneEditText).subscribe(new Action1<CharSequence>() {
      @Override
      public void call(CharSequence charSequence) {
        formData.phoneNumber = String.valueOf(charSequence);
      }
    });
  }

  /**
   * Shows the progress dialog and starts the chain. Every step up to observeOn runs on the io
   * scheduler. Any exception thrown by a validation or network step goes to onError, which shows
   * its message.
   */
  private Subscription saveAccountInfo() {
    progressDialog.show();
    return formData.valueObservable()
        .map(new Func1<AccountInfoActivity.FormData, AccountInfoActivity.FormData>() {
          @Override
          public AccountInfoActivity.FormData call(AccountInfoActivity.FormData formData) {
            // Checks run only when the name differs from the stored one. For example, clearing the
            // name fails here with "Please Enter Display Name", while an unchanged name skips both
            // checks.
            if (!formData.displayName.equals(user.getDisplayName())) {
              if (formData.displayName.equals("")) {
                throw new RuntimeException("Please Enter Display Name");
              }
            }
            if (!formData.displayName.equals(user.getDisplayName())) {
              // For example, a changed name of 25 characters fails this check.
              if (20 < formData.displayName.length() ||
                  formData.displayName.length() < 1) {
                throw new RuntimeException("Display Name length must be 1 - 20");
              }
            }
            // An emptied email counts as changed and fails the pattern, so it is rejected as an
            // invalid format.
            if (!formData.email.equals(user.getEmailAddress())
                //don't check the valid format if user don't change email
                && !Patterns.EMAIL_ADDRESS.matcher(formData.email).matches()) {
              throw new RuntimeException("Invalid email format. Email must be a valid address");
            }
            return formData;
          }
        })
        .map(new Func1<AccountInfoActivity.FormData, UserFields>() {
          @Override
          public UserFields call(AccountInfoActivity.FormData formData) {
            // fields to update on the user
            updateBody = new UserFields();
            // A null field means the user never touched it, so it is left out of the body. For
            // example, if only gender was picked, the body carries gender plus the display name,
            // which the text subscription always fills.
            if (formData.countryCode != null) {
              updateBody.setCountry(formData.countryCode);
            }
            if (formData.gender != null) {
              updateBody.set("gender", formData.gender);
            }
            if (formData.bloodType != null) {
              updateBody.set("blood", formData.bloodType);
            }
            if (formData.birthday != null) {
              updateBody.set("birthday", formData.birthday);
            }
            if (formData.heightUnit != null) {
              updateBody.set("heightUnit", formData.heightUnit);
            }
            if (formData.height != null) {
              updateBody.set("heigh", formData.height);
            }
            if (formData.weightUnit != null) {
              updateBody.set("weightUnit", formData.weightUnit);
            }
            if (formData.weight != null) {
              updateBody.set("weight", formData.weight);
            }
            if (formData.displayName != null) {
              updateBody.setDisplayName(formData.displayName);
            }
            // Also kept in the updateBody field, because the step after the fetch reads it from
            // there rather than from the stream.
            return updateBody;
          }
        })
        .flatMap(new Func1<UserFields, Observable<User>>() {
          @Override
          public Observable<User> call(UserFields userFields) {
            // The UserFields argument is not used here; this step only fetches a fresh remote user
            // with the stored access token.
            return KiiRepository.INSTANCE.fetchUser(user.getAccessToken());
          }
        })
        .flatMap(new Func1<User, Observable<User>>() {
          @Override
          public Observable<User> call(User kiiUser) {
            // Email and phone number are passed beside the body instead of inside it.
            return KiiRepository.INSTANCE
                .updateUserInfo(kiiUser, updateBody, formData.email, formData.phoneNumber);
          }
        })
        .flatMap(new Func1<User, Observable<User>>() {
          @Override
          public Observable<User> call(User kiiUser) {
            // Uploads only when a picture was chosen in this session; otherwise the updated user
            // passes straight through.
            if (selectedBitmap != null) {
              return uploadProfileImage(kiiUser, selectedBitmap);
            }
            return Observable.just(kiiUser);
          }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .map(new Func1<User, RealmKiiUser>() {
          @Override
          public RealmKiiUser call(User kiiUser) {
            // Also writes the result to the local store as part of the conversion.
            return toRealmUser(kiiUser);
          }
        })
        .subscribe(new Subscriber<RealmKiiUser>() {
          @Override
          public void onCompleted() {
            // Runs after onNext, so the views are already refreshed when the screen closes.
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),
                R.string.ACCOUNT_INFO_SAVE_DATA_SUCCESS, Toast.LENGTH_SHORT).show();
            finish();
          }

          @Override
          public void onError(Throwable e) {
            progressDialog.dismiss();
            // Shows the exception's message; for a validation failure this is one of the texts
            // thrown above.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
          }

          @Override
          public void onNext(RealmKiiUser user) {
            onUserSaved(user);
          }

          void onUserSaved(RealmKiiUser savedUser) {
            // Later saves and comparisons use the stored result instead of the old copy.
            user = savedUser;
            updateViews();
          }
        });
  }

  /**
   * Each input check shows a toast and leaves the dialog open. Once all checks pass, the chain
   * logs in with the old password, changes the password, logs in again, and stores the new user.
   * The dialog is dismissed only on success.
   */
  private void showChangePasswordDialog() {
    final PasswordChangeDialog passwordDialog = new PasswordChangeDialog(this);
    passwordDialog.setListener(new PasswordChangeDialog.ChangePasswordListener() {
      @Override
      public void onConfirm(final String oldPassword, final String newPassword,
                            String confirmedPassword) {
        if (oldPassword.equals("")) {
          Toast.makeText(AccountInfoActivity.this, R.string.ACCOUNT_INFO_ENTER_OLD_PASSWORD,
              Toast.LENGTH_SHORT).show();
        } else if (newPassword.equals("")) {
          Toast.makeText(AccountInfoActivity.this, R.string.ACCOUNT_INFO_ENTER_NEW_PASSWORD,
              Toast.LENGTH_SHORT).show();
        } else if (!newPassword.equals(confirmedPassword)) {
          Toast.makeText(AccountInfoActivity.this, R.string.ACCOUNT_INFO_PASSWORD_NOT_MATCH,
              Toast.LENGTH_SHORT).show();
        } else {
          subscriptions.add(Observable.just(user)
              .flatMap(new Func1<RealmKiiUser, Observable<User>>() {
                @Override
                public Observable<User> call(RealmKiiUser realmKiiUser) {
                  // Logging in with the old password both checks it and yields the remote user
                  // object that changePassword needs; the emitted local user is only the starting
                  // value and is not used.
                  return KiiRepository.INSTANCE.login(
                      user.getLoginName(), oldPassword);
                }
              })
              .flatMap(new Func1<User, Observable<String>>() {
                @Override
                public Observable<String> call(User kiiUser) {
                  return KiiRepository.INSTANCE.changePassword(kiiUser,
                      newPassword, oldPassword);
                }
              })
              .flatMap(new Func1<String, Observable<User>>() {
                @Override
                public Observable<User> call(String newPassword) {
                  // The parameter shadows the outer newPassword; the login uses the string that
                  // changePassword emitted.
                  return KiiRepository.INSTANCE.login(
                      user.getLoginName(), newPassword);
                }
              })
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .map(new Func1<User, RealmKiiUser>() {
                @Override
                public RealmKiiUser call(User kiiUser) {
                  return toRealmUser(kiiUser);
                }
              })
              .subscribe(new Subscriber<RealmKiiUser>() {
                @Override
                public void onCompleted() {
                  Toast.makeText(AccountInfoActivity.this,
                      R.string.ACCOUNT_INFO_CHANGE_SUCCESS, Toast.LENGTH_SHORT).show();
                  passwordDialog.dismiss();
                }

                @Override
                public void onError(Throwable e) {
                  // On failure the dialog stays open, so the user can correct the input and
                  // confirm again.
                  Toast.makeText(AccountInfoActivity.this, R.string.ACCOUNT_INFO_CHANGE_FAIL,
                      Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNext(RealmKiiUser user) {
                  onUserSaved(user);
                }

                void onUserSaved(RealmKiiUser savedUser) {
                  user = savedUser;
                  updateViews();
                }
              }));
        }
      }

      @Override
      public void onCancel() {
        passwordDialog.dismiss();
      }
    });
    passwordDialog.show();
  }

  private void showLoginNameDialog() {
    LoginNameDialog loginNameDialog = new LoginNameDialog(this, user.getLoginName());
    loginNameDialog.show();
  }

  private RealmKiiUser toRealmUser(User kiiUser) {
    // Relies on the remote user's toString producing JSON that Gson can map onto RealmKiiUser. The
    // access token is copied separately, and the result is saved locally before it is returned.
    RealmKiiUser realmUser = new Gson().fromJson(kiiUser.toString(), RealmKiiUser.class);
    realmUser.setAccessToken(kiiUser.getAccessToken());
    RealmDataStore.INSTANCE.saveUser(realmUser);
    return realmUser;
  }

  /**
   * Writes the bitmap to "<username>_profile.jpg" in internal storage and uploads it as the body of
   * the profile object. It then emits the same user it was given so the save
   * chain can continue.
   */
  private Observable<User> uploadProfileImage(final User kiiUser, final Bitmap bitmap) {
    return KiiRepository.INSTANCE
        .saveObject(kiiUser, "myProfile", true,
            new String[]{"profile", "MyImage"})
        .flatMap(new Func1<KiiModel, Observable<File>>() {
          @Override
          public Observable<File> call(final KiiModel kiiModel) {
            // The file is named after the user name of the returned model, for example
            // "user1_profile.jpg" in the app's files directory.
            String profileName = kiiModel.getUser().getUsername()
                + "_profile.jpg";
            File profileFile = new File(getFilesDir().getAbsolutePath(), profileName);
            CacheHelper.INSTANCE.saveBitmap(bitmap, profileFile, 10);
            // The object saved in the first step is the one the picture is uploaded to.
            return KiiRepository.INSTANCE.uploadFile(kiiModel.getObject(), profileFile);
          }
        })
        .map(new Func1<File, User>() {
          @Override
          public User call(File file) {
            // invalidate the cached image stored at this path
            CacheHelper.INSTANCE.invalidateImage(AccountInfoActivity.this, file);
            // Emits the user that was passed in, not the uploaded file, so the next step in the
            // save chain still receives a User.
            return kiiUser;
          }
        });
  }

  /**
   * Copies user into every view. Gender, birthday, blood, height and weight are compared with ""
   * without a null check, so they must be non-null. An empty value shows a hint or a default
   * instead of text.
   */
  private void updateViews() {
    if (user.getCountry() != null) {
      Locale loc = new Locale("", user.getCountry());
      countryButton.setButtonText(loc.getDisplayCountry());
      // The stored code is mapped back to its display value so that the list selection matches the
      // button text.
      countryButton.selectByValue(R.array.country_list,
          TemperatureConverter.toCountryDisplayValue(user.getCountry()));
    } else {
      countryButton.setButtonText("");
    }
    if (!user.getGender().equals("")) {
      // Any non-empty value other than "Female" is shown with the male label.
      genderButton.setButtonText(getString(user.getGender().equals("Female") ? R.string.GENDER_FEMALE : R.string.GENDER_MALE));
    } else {
      genderButton.setHint(getString(R.string.SIGN_UP_CHOOSE_GENDER));
    }
    if (!user.getBirthday().equals("")) {
      birthdayButton.setButtonText(user.getBirthdayWithSlashFormat());
    } else {
      birthdayButton.setHint(getString(R.string.SIGN_UP_CHOOSE_BIRTHDAY));
    }
    if (!user.getBlood().equals("")) {
      bloodButton.setButtonText(user.getBlood());
    } else {
      bloodButton.setHint(getString(R.string.CHOOSE_BLOOD_TYPE));
    }
    heightPicker.setUnitFromArray(user.getHeightUnit(), R.array.height_list,
        R.array.height_list_value);
    if (user.getHeight().equals("")) {
      // With no stored height, a default is set only for the two known units; any other unit
      // leaves the picker's value unset.
      switch (user.getHeightUnit()) {
        case "cm":
          heightPicker.setDefaultValue("99.1");
          break;
        case "ft/in":
          heightPicker.setDefaultValue("3 ft. 3 in.");
          break;
        default:
      }
    } else {
      heightPicker.updateValueDisplay(user.getHeightUnit(), user.getHeight());
    }
    weightPicker.setUnitFromArray(user.getWeightUnit(), R.array.weight_list,
        R.array.weight_list_value);
    if (user.getWeight().equals("")) {
      // Same scheme as height: kg and pound get defaults, and any other unit leaves the value
      // unset.
      switch (user.getWeightUnit()) {
        case "kg":
          weightPicker.setDefaultValue("50.0");
          break;
        case "pound":
          weightPicker.setDefaultValue("110.2");
          break;
        default:
      }
    } else {
      weightPicker.updateValueDisplay(user.getWeightUnit(), user.getWeight());
    }

    // Setting these texts fires the text-change subscriptions, so after a save the form's text
    // fields match the saved user.
    nameEditText.setText(user.getDisplayName());
    emailEditText.setText(user.getEmailAddress());
    phoneEditText.setText(user.getPhoneNumber());
  }

  /**
   * Asks for camera and storage permissions together, and opens the camera only when the request
   * reports that they were granted; otherwise nothing happens.
   */
  @Override
  public void onFirstSelected() {
    // camera and storage permission for image picker
    RxPermissions.getInstance(this)
        .request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE)
        .subscribe(new Action1<Boolean>() {
          @Override
          public void call(Boolean aBoolean) {
            if (aBoolean) {
              imagePicker.openCamera();
            }
          }
        });
  }

  @Override
  public void onSecondSelected() {
    // Request code 100 routes the picked image to the gallery branch of onActivityResult.
    Intent intentPick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    startActivityForResult(intentPick, 100);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Results other than OK are ignored; for example, a cancelled crop leaves selectedBitmap as it
    // was.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case 1888:
          // The picker turns this result into a call to onSaved in initImagePicker's listener.
          imagePicker.onActivityResult(requestCode, resultCode, data);
          break;
        case 1889:
          try {
            // This is the crop result: the cropped picture is read back from the output file set
            // in startCrop and replaces the chosen picture.
            selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), cameraUri);
            profileImage.setImageBitmap(selectedBitmap);
          } catch (IOException e) {
            e.printStackTrace();
          }
          break;
        case 100:
          Uri imageUri = data.getData();
          InputStream imageStream = null;
          try {
            imageStream = getContentResolver().openInputStream(imageUri);
          } catch (FileNotFoundException e) {
            Log.e("FileNotFound", e.getMessage());
          }
          // The uncropped picture is kept first, so if the following crop is cancelled, this full
          // image is the one that gets uploaded.
          selectedBitmap = BitmapFactory.decodeStream(imageStream);
          if (imageStream != null) {
            try {
              imageStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          cropUri = data.getData();
          if (cropUri != null) {
            startCrop(data.getData());
          }
          break;
      }
    }

  }

  /**
   * Asks an external crop activity for a square JPEG, returned through a file rather than in the
   * intent data, with request code 1889.
   */
  private void startCrop(Uri imageUri) {
    Log.i("cropUri", imageUri.toString());
    Intent cropIntent = new Intent("com.android.camera.action.CROP");
    cropIntent.setDataAndType(imageUri, "image/*");
    cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    cropIntent.putExtra("crop", "true");
    cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    cropIntent.putExtra("aspectX", 1);
    cropIntent.putExtra("aspectY", 1);
    cropIntent.putExtra("return-data", false);
    // Set right before the crop is launched, so the 1889 branch reads back the same file.
    cameraUri = Uri.fromFile(new File(getExternalCacheDir(), "camera2.jpg"));
    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
    startActivityForResult(cropIntent, 1889);
  }

  private void initImagePicker() {
    // Of the listener's callbacks, only onSaved does work; the others just print a marker.
    imagePicker = new ImagePicker(this, new RecordingListener() {

      @Override
      public void onStarted() {
        System.out.println(">>>");
      }

      @Override
      public void onResumed() {
        System.out.println(">>>");
      }

      @Override
      public void onSaved(Date time, Uri file, int rotation) {
        try {

          // Get bitmap instance
          selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), file);
          // For example, a rotation of 90 turns a 400x300 capture into a 300x400 upright picture.
          selectedBitmap = rotateBitmap(selectedBitmap, rotation);
          cropUri = file;

          // The upright picture is written to camera.jpg at JPEG quality 90, and the crop is
          // started on that file's content URI, so the crop works on the rotated image rather than
          // on the raw capture.
          File f = new File(getExternalCacheDir(), "camera.jpg");
          OutputStream fOut = new FileOutputStream(f);

          selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
          fOut.flush();
          fOut.close();

          if (cropUri != null) {
            startCrop(ImagePicker.contentUri(AccountInfoActivity.this, new File(getExternalCacheDir(), "camera.jpg")));
          }

        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFileReady(Uri file) {
        System.out.println(">>>");
      }

      @Override
      public void onPaused() {
        System.out.println(">>>");
      }

      @Override
      public void onStopped() {
        System.out.println(">>>");
      }

      @Override
      public void onError(Exception e) {
        System.out.println(">>>");
      }
    });
  }

  /**
   * Returns null for null input; otherwise it returns a new bitmap rotated about the origin with
   * scaling disabled, so width and height swap for rotations of 90 or 270.
   */
  public static Bitmap rotateBitmap(Bitmap source, int rotation) {
    if (source == null) return null;

    Matrix matrix = new Matrix();
    matrix.postRotate(rotation);
    return Bitmap.createBitmap(
        source, 0, 0,
        source.getWidth(),
        source.getHeight(), matrix, false);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Lets the picker keep its own state across recreation, for example while the camera activity
    // is in front.
    imagePicker.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    imagePicker.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Mutable holder shared by the listeners and the save chain; a null field means the user has not
   * chosen that value.
   */
  private class FormData {
    String countryCode;
    String gender;
    String bloodType;
    String birthday;
    String heightUnit;
    String height;
    String weightUnit;
    String weight;
    String email;
    String phoneNumber;
    String displayName;

    /**
     * defer delays the lookup until subscription, so each save emits this same instance with the
     * latest edits instead of a copy.
     */
    Observable<AccountInfoActivity.FormData> valueObservable() {
      return Observable.defer(new Func0<Observable<AccountInfoActivity.FormData>>() {
        @Override
        public Observable<AccountInfoActivity.FormData> call() {
          return Observable.just(FormData.this);
        }
      });
    }
  }
}
