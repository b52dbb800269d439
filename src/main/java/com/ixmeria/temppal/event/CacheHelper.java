/*
 * Gathers the app's profile-image, notification-count and login-check helpers behind one enum
 * singleton. Each public method that touches the cloud backend starts from
 * KiiRepository.fetchUserByName and flatMaps the User into further KiiRepository calls. Those
 * methods run the work on the io scheduler and deliver results on the Android main thread.
 * loadCachedFile picks between a local file and a download into that same path; saveBitmap,
 * loadFileImage and invalidateImage then write, show and refresh such files. checkLoginStatus
 * subscribes on its own and ends in RealmDataStore and a dialog.
 */
package com.ixmeria.temppal.event;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a1_reader_account_dashboard.ReaderAccountDashboardActivity;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.view.CircleImageTransform;
import com.brivelor.cloud.core.User;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import rx.Subscription;
import rx.schedulers.Schedulers;

public enum CacheHelper {
    /**
     * The single enum constant makes the helper process-wide; it keeps no per-call state, so each
     * method depends only on its arguments and the shared transform.
     */
    INSTANCE;

    /**
     * One transform instance is shared by both Picasso loaders, so every image they load passes
     * through the same transform.
     */
    public static final CircleImageTransform imageTransform = new CircleImageTransform();

    // Emits the first existing file: the local copy, otherwise the downloaded profile image.
    public rx.Observable<File> loadCachedFile(final Context context, final String nickname, final String photoPath) {
        // concat subscribes to the download chain only after the local source completes, and first
        // stops at the first accepted item, so when the local file already exists the download
        // chain is never subscribed; if neither source yields an existing file, first ends the
        // stream with NoSuchElementException.
        return rx.Observable.concat(localFileObservable(context, photoPath),
                fetchProfileFile(context, nickname, photoPath))
                .first(new rx.functions.Func1() {
                    @Override
                    public Object call(Object o) {
                        // A File from either source is accepted only if it is present on disk at
                        // the moment it is tested.
                        return fileExists((File) o);
                    }

                    public Boolean fileExists(File file) {
                        return file.exists();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    private rx.Observable<File> localFileObservable(final Context context, final String photoPath) {
        // defer builds the File at subscription time, on the io scheduler set by loadCachedFile,
        // and emits it whether or not it exists; the existence test is left to loadCachedFile.
        return rx.Observable.defer(new rx.functions.Func0<rx.Observable<File>>() {
            @Override
            public rx.Observable<File> call() {
                return rx.Observable.just(new File(context.getFilesDir().getAbsolutePath(), photoPath));
            }
        });
    }

    private rx.Observable<File> fetchProfileFile(final Context context, final String nickname, final String photoPath) {
        // Same path as localFileObservable, so the download target is exactly the file the local
        // source looks for on a later call.
        final File localFile = new File(context.getFilesDir().getAbsolutePath(), photoPath);

        return KiiRepository.INSTANCE.fetchUserByName(nickname)
                .flatMap(new rx.functions.Func1() {
                    @Override
                    public Object call(Object o) {
                        return downloadProfile((User) o);
                    }

                    public rx.Observable<File> downloadProfile(User user) {
                        return KiiRepository.INSTANCE.downloadImage(user.newAction("myProfile"), localFile);
                    }
                })
                .onErrorReturn(new rx.functions.Func1() {
                    @Override
                    public Object call(Object o) {
                        return fallbackToLocal((Throwable) o);
                    }

                    public File fallbackToLocal(Throwable throwable) {
                        return localFile;
                    }
                });
    }

    /**
     * Writes the bitmap as JPEG to photoFile, with quality on Bitmap.compress's 0 to 100 scale;
     * exceptions from opening or writing are printed and not rethrown, so the caller cannot tell
     * success from failure here.
     */
    public void saveBitmap(Bitmap bitmap, File photoFile, int quality) {
        FileOutputStream localFileOutputStream = null;
        try {
            localFileOutputStream = new FileOutputStream(photoFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, localFileOutputStream);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        } finally {
            if (localFileOutputStream != null) {
                try {
                    localFileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs on every path, including after an exception, so the bitmap's pixels are
            // released and the caller must not draw or reuse it after this call.
            bitmap.recycle();
        }
    }

    /**
     * Emits one count built from four queries over the user's myNotification objects.
     */
    public rx.Observable<Integer> countNotifications(String nickname) {
        return KiiRepository.INSTANCE.fetchUserByName(nickname)
                .flatMap(new rx.functions.Func1() {
                    @Override
                    public Object call(Object o) {
                        return countAll((User) o);
                    }

                    public rx.Observable<Integer> countAll(User user) {
                        // The clause-free query supplies the totalCount term below.
                        com.brivelor.cloud.query.Query2 emptyQuery = new com.brivelor.cloud.query.Query2();
                        com.brivelor.cloud.query.Query2 monitorQuery = new com.brivelor.cloud.query.Query2(
                                com.brivelor.cloud.query.Clause.equalTo("notificationType", "monitor"));
                        com.brivelor.cloud.query.Query2 pendingQuery = new com.brivelor.cloud.query.Query2(com.brivelor.cloud.query.Clause.and(
                                com.brivelor.cloud.query.Clause.equalTo("notificationType", "monitor"),
                                com.brivelor.cloud.query.Clause.equalTo("state", "pending")));
                        com.brivelor.cloud.query.Query2 acceptQuery = new com.brivelor.cloud.query.Query2(com.brivelor.cloud.query.Clause.and(
                                com.brivelor.cloud.query.Clause.equalTo("notificationType", "monitor"),
                                com.brivelor.cloud.query.Clause.equalTo("state", "accept")));

                        // zip waits for one count from each query and passes them to call in
                        // argument order (total, monitor, pending, accept); if any query fails,
                        // the whole result fails.
                        return rx.Observable.zip(
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", emptyQuery),
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", monitorQuery),
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", pendingQuery),
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", acceptQuery),
                                new rx.functions.Func4<Integer, Integer, Integer, Integer, Integer>() {
                                    // All notifications except monitor ones, plus the pending monitor requests
                                    @Override
                                    public Integer call(Integer totalCount, Integer monitorCount, Integer pendingCount, Integer acceptCount) {
                                        // Example: 10 objects, 4 of them monitor (1 pending, 3
                                        // accept), gives 10 - 4 + 1 = 7, so accepted monitor
                                        // entries drop out of the count.
                                        return (totalCount - monitorCount + pendingCount);
                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Emits a Pair whose first is the count of all myNotification objects and whose second is the
     * count of addFriend ones, following zip's argument order.
     */
    public rx.Observable<Pair<Integer, Integer>> getAddFriendCounts(String nickname) {
        return KiiRepository.INSTANCE.fetchUserByName(nickname)
                .flatMap(new rx.functions.Func1() {
                    @Override
                    public Object call(Object o) {
                        return countAddFriend((User) o);
                    }

                    public rx.Observable<Pair<Integer, Integer>> countAddFriend(User user) {
                        com.brivelor.cloud.query.Query2 emptyQuery = new com.brivelor.cloud.query.Query2();
                        com.brivelor.cloud.query.Query2 addFriendQuery = new com.brivelor.cloud.query.Query2(
                                com.brivelor.cloud.query.Clause.equalTo("notificationType", "addFriend"));
                        return rx.Observable.zip(
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", emptyQuery),
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", addFriendQuery),
                                new rx.functions.Func2() {
                                    @Override
                                    public Object call(Object o, Object o2) {
                                        return toPair((Integer) o, (Integer) o2);
                                    }

                                    public Pair<Integer, Integer> toPair(Integer count1, Integer count2) {
                                        return new Pair<>(count1, count2);
                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Emits a Pair of monitor notification counts: first is pending, second is accept, following
     * zip's argument order.
     */
    public rx.Observable<Pair<Integer, Integer>> getMonitorStateCounts(String nickname) {
        return KiiRepository.INSTANCE.fetchUserByName(nickname)
                .flatMap(new rx.functions.Func1() {
                    @Override
                    public Object call(Object o) {
                        return countMonitor((User) o);
                    }

                    public rx.Observable<Pair<Integer, Integer>> countMonitor(User user) {
                        com.brivelor.cloud.query.Query2 pendingQuery = new com.brivelor.cloud.query.Query2(com.brivelor.cloud.query.Clause.and(
                                com.brivelor.cloud.query.Clause.equalTo("notificationType", "monitor"),
                                com.brivelor.cloud.query.Clause.equalTo("state", "pending")));
                        com.brivelor.cloud.query.Query2 acceptQuery = new com.brivelor.cloud.query.Query2(com.brivelor.cloud.query.Clause.and(
                                com.brivelor.cloud.query.Clause.equalTo("notificationType", "monitor"),
                                com.brivelor.cloud.query.Clause.equalTo("state", "accept")));

                        return rx.Observable.zip(
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", pendingQuery),
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", acceptQuery),
                                new rx.functions.Func2() {
                                    @Override
                                    public Object call(Object o, Object o2) {
                                        return toPair((Integer) o, (Integer) o2);
                                    }

                                    public Pair<Integer, Integer> toPair(Integer count1, Integer count2) {
                                        return new Pair<>(count1, count2);
                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Loads a drawable resource with the shared transform and no fade-in; fit defers the request
     * until the view has been measured, centerCrop fills its bounds, and failures show
     * user_default_image.
     */
    public void loadResourceImage(Context context, int resource, ImageView imageView) {
        Picasso
                .with(context)
                .load(resource)
                .noFade()
                .transform(imageTransform)
                .fit()
                .centerCrop()
                .error(R.drawable.user_default_image)
                .into(imageView);
    }

    /**
     * Same pipeline as loadResourceImage but from a file and with Picasso's default fade;
     * Picasso's memory cache can hand back an earlier decode of the same file, so invalidateImage
     * is needed after the file is rewritten.
     */
    public void loadFileImage(Context context, File file, ImageView imageView) {
        Picasso
                .with(context)
                .load(file)
                .transform(imageTransform)
                .fit()
                .centerCrop()
                .error(R.drawable.user_default_image)
                .into(imageView);
    }

    /**
     * Drops Picasso's in-memory entry for the file, for example after saveBitmap replaced its
     * contents, so the next loadFileImage decodes it afresh.
     */
    public void invalidateImage(Context context, File file) {
        Picasso.with(context).invalidate(file);
    }

    // Logs the user out locally when the server reports the account as taken over by another device
    public Subscription checkLoginStatus(final Context context, final String userName, final String readerUserId) {
        // The returned Subscription is the only handle on this check; unsubscribing before a
        // result arrives stops it, so no logout or dialog follows.
        return KiiRepository.INSTANCE.fetchUserByName(userName)
                .flatMap(new rx.functions.Func1() {
                    @Override
                    public Object call(Object o) {
                        return checkUser((User) o);
                    }

                    public rx.Observable<Boolean> checkUser(User user) {
                        try {
                            // When the stored readerUserId equals the one passed in, false is
                            // emitted without asking for the login status; if getString throws, or
                            // returns null so that equals throws, false is emitted too.
                            if (user.getString("readerUserId").equals(readerUserId)) {
                                return rx.Observable.just(false);
                            }
                        } catch (Exception e) {
                            return rx.Observable.just(false);
                        }
                        // Only a differing readerUserId reaches fetchLoginStatus, whose Boolean
                        // decides the logout.
                        return KiiRepository.INSTANCE.fetchLoginStatus(user);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors from the lookup or the status fetch are only logged, and no
                        // logout happens.
                        Log.e("UserLoginStatError:", String.valueOf(e.getMessage()), e);
                    }

                    @Override
                    public void onNext(Object o) {
                        logoutIfNeeded((Boolean) o);
                    }

                    public void logoutIfNeeded(Boolean loggedInElsewhere) {
                        // This runs on the main thread because of observeOn, which showing the
                        // dialog requires; the local user record is deleted before the dialog
                        // appears.
                        if (loggedInElsewhere) {
                            RealmDataStore.INSTANCE.deleteUser(userName);
                            showLoggedOutDialog(context, userName);
                        }
                    }
                });
    }

    /**
     * The message joins string resources around nickname; context must be able to host a dialog,
     * such as an Activity.
     */
    private void showLoggedOutDialog(final Context context, String nickname) {
        new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.COMMONHELPERMETHODMANAGER_MESSAGE))
                .setMessage(context.getString(R.string.COMMONHELPERMETHODMANAGER_USER) + nickname +
                        context.getString(R.string.COMMONHELPERMETHODMANAGER_HAVE_LOGGED_OUT) +
                        context.getString(R.string.COMMONHELPERMETHODMANAGER_SOMEONE_LOGGED_IN_OTHER_DEVICE))
                .setPositiveButton(context.getString(R.string.COMMONHELPERMETHODMANAGER_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(context, ReaderAccountDashboardActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses a ReaderAccountDashboardActivity
                        // already in the task and finishes the activities above it rather than
                        // stacking a new copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                    }
                })
                .show();
    }
}
