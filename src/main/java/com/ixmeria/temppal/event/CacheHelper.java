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
import com.brivelor.cloud.core.ab;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import rx.k;
import rx.schedulers.Schedulers;

/**
 * Single-instance enum; the only state is the circle transform shared by every Picasso request
 * made here.
 */
public enum CacheHelper {
    INSTANCE;

    public static final CircleImageTransform imageTransform = new CircleImageTransform();

    // Emits the first existing file: the local copy, otherwise the downloaded profile image.
    public rx.d_2<File> loadCachedFile(final Context context, final String nickname, final String photoPath) {
        return rx.d_2.b(localFileObservable(context, photoPath),
                fetchProfileFile(context, nickname, photoPath))
                .c(new rx.c.e_2() {
                    @Override
                    public Object call(Object o) {
                        // A File object exists for both sources even when nothing is on disk, so
                        // existence is checked here rather than by null.
                        return fileExists((File) o);
                    }

                    public Boolean fileExists(File file) {
                        return file.exists();
                    }
                })
                .c(Schedulers.io())
                .b(rx.a.b.a_2.abk());
    }

    /**
     * Points at photoPath under getFilesDir(); the File is returned whether or not it exists on
     * disk.
     */
    private rx.d_2<File> localFileObservable(final Context context, final String photoPath) {
        return rx.d_2.a(new rx.c.d_2<rx.d_2<File>>() {
            @Override
            public rx.d_2<File> call() {
                return rx.d_2.bz(new File(context.getFilesDir().getAbsolutePath(), photoPath));
            }
        });
    }

    /**
     * Looks the user up by nickname and downloads its "myProfile" image into the local path. On a
     * Throwable, fallbackToLocal answers the local File, which may not exist; the existence check
     * in loadCachedFile covers that case.
     */
    private rx.d_2<File> fetchProfileFile(final Context context, final String nickname, final String photoPath) {
        // Built once so the download target and the fallback are the same path that
        // localFileObservable checks.
        final File localFile = new File(context.getFilesDir().getAbsolutePath(), photoPath);

        return KiiRepository.INSTANCE.fetchUserByName(nickname)
                .d(new rx.c.e_2() {
                    @Override
                    public Object call(Object o) {
                        return downloadProfile((ab) o);
                    }

                    public rx.d_2<File> downloadProfile(ab user) {
                        return KiiRepository.INSTANCE.downloadImage(user.eF("myProfile"), localFile);
                    }
                })
                .f(new rx.c.e_2() {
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
     * Writes the bitmap as JPEG to photoFile; quality follows Bitmap.compress, 0 to 100. Errors
     * are only printed, so the caller gets no signal of a failed write.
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
            // Runs on every path, so the bitmap must not be drawn or reused after this call, even
            // when the write failed.
            bitmap.recycle();
        }
    }

    /**
     * Badge count built from four counts over the user's "myNotification" bucket.
     */
    public rx.d_2<Integer> countNotifications(String nickname) {
        return KiiRepository.INSTANCE.fetchUserByName(nickname)
                .d(new rx.c.e_2() {
                    @Override
                    public Object call(Object o) {
                        return countAll((ab) o);
                    }

                    public rx.d_2<Integer> countAll(ab user) {
                        com.brivelor.cloud.c.e.b_2 emptyQuery = new com.brivelor.cloud.c.e.b_2();
                        com.brivelor.cloud.c.e.b_2 monitorQuery = new com.brivelor.cloud.c.e.b_2(
                                com.brivelor.cloud.c.e.a_2.aj("notificationType", "monitor"));
                        com.brivelor.cloud.c.e.b_2 pendingQuery = new com.brivelor.cloud.c.e.b_2(com.brivelor.cloud.c.e.a_2.b(
                                com.brivelor.cloud.c.e.a_2.aj("notificationType", "monitor"),
                                com.brivelor.cloud.c.e.a_2.aj("state", "pending")));
                        com.brivelor.cloud.c.e.b_2 acceptQuery = new com.brivelor.cloud.c.e.b_2(com.brivelor.cloud.c.e.a_2.b(
                                com.brivelor.cloud.c.e.a_2.aj("notificationType", "monitor"),
                                com.brivelor.cloud.c.e.a_2.aj("state", "accept")));

                        return rx.d_2.a(
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", emptyQuery),
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", monitorQuery),
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", pendingQuery),
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", acceptQuery),
                                new rx.c.h<Integer, Integer, Integer, Integer, Integer>() {
                                    // All notifications except monitor ones, plus the pending monitor requests
                                    @Override
                                    public Integer a(Integer totalCount, Integer monitorCount, Integer pendingCount, Integer acceptCount) {
                                        // Example: 10 in total, 4 of them monitor, 1 monitor still
                                        // pending gives 10 - 4 + 1 = 7.
                                        return (totalCount - monitorCount + pendingCount);
                                    }
                                });
                    }
                })
                .c(Schedulers.io())
                .b(rx.a.b.a_2.abk());
    }

    /**
     * Pairs the unfiltered notification count with the "addFriend" count for the same user.
     */
    public rx.d_2<Pair<Integer, Integer>> getAddFriendCounts(String nickname) {
        return KiiRepository.INSTANCE.fetchUserByName(nickname)
                .d(new rx.c.e_2() {
                    @Override
                    public Object call(Object o) {
                        return countAddFriend((ab) o);
                    }

                    public rx.d_2<Pair<Integer, Integer>> countAddFriend(ab user) {
                        com.brivelor.cloud.c.e.b_2 emptyQuery = new com.brivelor.cloud.c.e.b_2();
                        com.brivelor.cloud.c.e.b_2 addFriendQuery = new com.brivelor.cloud.c.e.b_2(
                                com.brivelor.cloud.c.e.a_2.aj("notificationType", "addFriend"));
                        return rx.d_2.a(
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", emptyQuery),
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", addFriendQuery),
                                new rx.c.f() {
                                    @Override
                                    public Object o(Object o, Object o2) {
                                        return toPair((Integer) o, (Integer) o2);
                                    }

                                    public Pair<Integer, Integer> toPair(Integer count1, Integer count2) {
                                        return new Pair<>(count1, count2);
                                    }
                                });
                    }
                })
                .c(Schedulers.io())
                .b(rx.a.b.a_2.abk());
    }

    /**
     * Pairs the pending and the accepted monitor-request counts.
     */
    public rx.d_2<Pair<Integer, Integer>> getMonitorStateCounts(String nickname) {
        return KiiRepository.INSTANCE.fetchUserByName(nickname)
                .d(new rx.c.e_2() {
                    @Override
                    public Object call(Object o) {
                        return countMonitor((ab) o);
                    }

                    public rx.d_2<Pair<Integer, Integer>> countMonitor(ab user) {
                        com.brivelor.cloud.c.e.b_2 pendingQuery = new com.brivelor.cloud.c.e.b_2(com.brivelor.cloud.c.e.a_2.b(
                                com.brivelor.cloud.c.e.a_2.aj("notificationType", "monitor"),
                                com.brivelor.cloud.c.e.a_2.aj("state", "pending")));
                        com.brivelor.cloud.c.e.b_2 acceptQuery = new com.brivelor.cloud.c.e.b_2(com.brivelor.cloud.c.e.a_2.b(
                                com.brivelor.cloud.c.e.a_2.aj("notificationType", "monitor"),
                                com.brivelor.cloud.c.e.a_2.aj("state", "accept")));

                        return rx.d_2.a(
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", pendingQuery),
                                KiiRepository.INSTANCE.countUserObjects(user, "myNotification", acceptQuery),
                                new rx.c.f() {
                                    @Override
                                    public Object o(Object o, Object o2) {
                                        return toPair((Integer) o, (Integer) o2);
                                    }

                                    public Pair<Integer, Integer> toPair(Integer count1, Integer count2) {
                                        return new Pair<>(count1, count2);
                                    }
                                });
                    }
                })
                .c(Schedulers.io())
                .b(rx.a.b.a_2.abk());
    }

    /**
     * Only this loader uses noFade(). fit() waits until the ImageView has been measured, and a
     * failed load shows the default user image.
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
     * Call after overwriting a file; otherwise Picasso keeps serving the bitmap it cached for that
     * same path.
     */
    public void invalidateImage(Context context, File file) {
        Picasso.with(context).invalidate(file);
    }

    // Logs the user out locally when the server reports the account as taken over by another device
    public k checkLoginStatus(final Context context, final String userName, final String readerUserId) {
        return KiiRepository.INSTANCE.fetchUserByName(userName)
                .d(new rx.c.e_2() {
                    @Override
                    public Object call(Object o) {
                        return checkUser((ab) o);
                    }

                    // The server is asked only when the stored readerUserId differs. A match
                    // answers false, and so does any exception while reading the field, such as an
                    // absent value.
                    public rx.d_2<Boolean> checkUser(ab user) {
                        try {
                            if (user.getString("readerUserId").equals(readerUserId)) {
                                return rx.d_2.bz(false);
                            }
                        } catch (Exception e) {
                            return rx.d_2.bz(false);
                        }
                        return KiiRepository.INSTANCE.fetchLoginStatus(user);
                    }
                })
                .c(Schedulers.io())
                .b(rx.a.b.a_2.abk())
                .b(new rx.j() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("UserLoginStatError:", e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        logoutIfNeeded((Boolean) o);
                    }

                    public void logoutIfNeeded(Boolean KiiToken) {
                        if (KiiToken) {
                            // The local user is deleted before the dialog opens, so the data is
                            // gone even if OK is never tapped.
                            RealmDataStore.INSTANCE.deleteUser(userName);
                            showLoggedOutDialog(context, userName);
                        }
                    }
                });
    }

    /**
     * The message is built by concatenation: user label, nickname, "logged out" text, then the
     * other-device text. OK opens the dashboard.
     */
    private void showLoggedOutDialog(final Context context, String nickname) {
        new android.support.v7.app.b_2.a_2(context)
                .k(context.getString(R.string.COMMONHELPERMETHODMANAGER_MESSAGE))
                .l(context.getString(R.string.COMMONHELPERMETHODMANAGER_USER) + nickname +
                        context.getString(R.string.COMMONHELPERMETHODMANAGER_HAVE_LOGGED_OUT) +
                        context.getString(R.string.COMMONHELPERMETHODMANAGER_SOMEONE_LOGGED_IN_OTHER_DEVICE))
                .a(context.getString(R.string.COMMONHELPERMETHODMANAGER_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(context, ReaderAccountDashboardActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses an existing dashboard and removes the
                        // activities above it, so Back does not return to the logged-out screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                    }
                })
                .el();
    }
}
