/*
 * Wraps calls to the cloud backend (user accounts, buckets and objects, groups, push topics and
 * file bodies) in RxJava 1 Observables so callers can chain and schedule them. Every public method
 * except queryGroupObjectsWithProgress builds its Observable with Observable.defer, so the
 * blocking network call runs only when someone subscribes, on the subscribing thread, and runs
 * again for each new subscription. Error handling differs by method: some end in onError, some
 * throw a RuntimeException that defer turns into onError, and many print the stack trace and still
 * emit their input or a partial result. Several methods take a varargs kvs array that is read as
 * alternating key and value strings.
 */
package com.ixmeria.temppal.service;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.Gson;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.model.SignUpUserInfo;
import com.ixmeria.temppal.model.exception.LoginError;
import com.ixmeria.temppal.model.exception.NetworkError;
import com.brivelor.cloud.core.Topic;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.UserFields;
import com.brivelor.cloud.core.AppConfig;
import com.brivelor.cloud.core.ACL;
import com.brivelor.cloud.core.ACLEntry;
import com.brivelor.cloud.core.AnyAuthenticatedUser;
import com.brivelor.cloud.core.BucketQueryRunner;
import com.brivelor.cloud.core.KiiGroup;
import com.brivelor.cloud.core.KiiObject;
import com.brivelor.cloud.core.PushMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;

/**
 * The single enum constant gives one process-wide instance. It holds no per-call state, so
 * concurrent subscriptions share only the Gson parser.
 */
public enum KiiRepository {
  INSTANCE;
  /**
   * Used only to turn error response bodies into NetworkError or LoginError objects, in
   * registerUser, login, updateUserInfo and updateUser.
   */
  private final Gson gson = new Gson();


  // grants query and create access on the user's bucket
  public Observable<User> grantBucketAccess(final User user, final String bucketName) {
    return Observable
        .defer(new rx.functions.Func0<Observable<User>>() {
          @Override
          public Observable<User> call() {
            // Both entries are added to the local ACL first and are sent together by the single
            // save call below. An entry added after save would not reach the server.
            ACL acl = user.newAction(bucketName).acl();
            acl.putACLEntry(new ACLEntry(AnyAuthenticatedUser.get(), ACL.BucketAction.QUERY_OBJECTS_IN_BUCKET, true));
            acl.putACLEntry(new ACLEntry(AnyAuthenticatedUser.get(), ACL.BucketAction.CREATE_OBJECTS_IN_BUCKET, true));
            try {
              acl.save();
            } catch (com.brivelor.cloud.core.exception.KiiCloudException e) {
              e.printStackTrace();
              return Observable.error(e);
            }
            return Observable.just(user);
          }
        });
  }

  /**
   * Builds the same two bucket grants as grantBucketAccess, but for a group's bucket. Here a
   * failed ACL save is only printed and the group is still emitted, so a subscriber cannot tell
   * success from failure.
   */
  public Observable<KiiGroup> grantGroupBucketAccess(final KiiGroup group, final String bucketName) {
    return Observable
        .defer(new rx.functions.Func0<Observable<KiiGroup>>() {
          @Override
          public Observable<KiiGroup> call() {
            ACL acl = group.newAction(bucketName).acl();
            acl.putACLEntry(new ACLEntry(AnyAuthenticatedUser.get(), ACL.BucketAction.QUERY_OBJECTS_IN_BUCKET, true));
            acl.putACLEntry(new ACLEntry(AnyAuthenticatedUser.get(), ACL.BucketAction.CREATE_OBJECTS_IN_BUCKET, true));
            try {
              acl.save();
            } catch (com.brivelor.cloud.core.exception.KiiCloudException e) {
              e.printStackTrace();
            }
            return Observable.just(group);
          }
        });
  }


  /**
   * Creates a new object in the user's bucket and sets each key/value pair from kvs as a string
   * field. For example, kvs = {"name","a","temp","36.5"} sets name=a and temp=36.5. The object is
   * saved before any ACL change.
   */
  public Observable<KiiModel> saveObject(final User user, final String bucketName,
      final boolean publiclyReadable, final String... kvs) {
    return Observable
        .defer(new rx.functions.Func0<Observable<KiiModel>>() {
          @Override
          public Observable<KiiModel> call() {
            KiiObject task = user.newAction(bucketName).createObject();
            // The loop steps by two and reads kvs[k + 1], so kvs must have an even length. With an
            // odd count the last read throws ArrayIndexOutOfBoundsException, defer turns it into
            // onError, and nothing is saved.
            for (int k = 0; k < kvs.length; k += 2) {
              task.set(kvs[k], kvs[k + 1]);
            }

            try {
              task.save();
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              e.printStackTrace();
              // A failed save ends the stream here, so no ACL is attempted and no KiiModel is
              // emitted.
              return Observable.error(e);
            }
            // When publiclyReadable is true, any authenticated user gets both read and write
            // access to this one object. A failed ACL save is only printed, so the model is still
            // emitted for an object that may lack those grants.
            if (publiclyReadable) {
              ACL acl = task.acl();
              acl.putACLEntry(new ACLEntry(AnyAuthenticatedUser.get(), ACL.ObjectAction.READ_EXISTING_OBJECT, true));
              acl.putACLEntry(new ACLEntry(AnyAuthenticatedUser.get(), ACL.ObjectAction.WRITE_EXISTING_OBJECT, true));
              try {
                acl.save();
              } catch (com.brivelor.cloud.core.exception.KiiCloudException e) {
                e.printStackTrace();
              }
            }
            // The emitted model pairs the owning user with the newly created object.
            KiiModel kiiModel = new KiiModel(user);
            kiiModel.setObject(task);
            return Observable.just(kiiModel);
          }
        });
  }

  /**
   * Emits a Pair whose first value reports whether the object save succeeded. The second value is
   * the model holding the group and the object. The object is present even when the save failed.
   */
  public Observable<Pair<Boolean, KiiModel>> saveGroupObject(final KiiGroup group, final String bucketName,
      final com.brivelor.cloud.core.GeoPoint geoPoint, final String... kvs) {
    return Observable
        .defer(new rx.functions.Func0<Observable<Pair<Boolean, KiiModel>>>() {
          @Override
          public Observable<Pair<Boolean, KiiModel>> call() {
            KiiObject task = group.newAction(bucketName).createObject();
            for (int k = 0; k < kvs.length; k += 2) {
              task.set(kvs[k], kvs[k + 1]);
            }
            // The location is set after the kvs loop. A kvs pair that uses the key "location" is
            // therefore replaced by the geo point whenever geoPoint is non-null.
            if (geoPoint != null) {
              task.set("location", geoPoint);
            }
            // saved becomes true only if save returns without throwing. An error never reaches
            // onError; it shows up only as false in the emitted pair.
            boolean saved = false;
            try {
              task.save();
              saved = true;
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              e.printStackTrace();
            }
            KiiModel kiiModel = new KiiModel(group);
            kiiModel.setObject(task);
            return Observable.just(new Pair<Boolean, KiiModel>(saved, kiiModel));
          }
        });
  }

  /**
   * Rebuilds an object reference from its URI and refreshes it so the local copy holds the
   * server's fields before the new pairs are applied. Every failure (refresh, save, ACL) is only
   * printed, and the object is emitted regardless.
   */
  public Observable<KiiObject> updateObjectFromUri(final android.net.Uri uri,
      final boolean publiclyReadable, final String... kvs) {
    return Observable
        .defer(new rx.functions.Func0<Observable<KiiObject>>() {
          @Override
          public Observable<KiiObject> call() {
            KiiObject task = KiiObject.createByUri(uri);
            try {
              // If refresh fails, the loop and save below still run on an object that holds only
              // the URI and the new pairs.
              task.refresh();
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              e.printStackTrace();
            }
            for (int k = 0; k < kvs.length; k += 2) {
              task.set(kvs[k], kvs[k + 1]);
            }
            try {
              task.save();
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              e.printStackTrace();
            }
            // Applies the same public read/write grant as saveObject. It runs even when the save
            // above failed.
            if (publiclyReadable) {
              ACL acl = task.acl();
              acl.putACLEntry(new ACLEntry(AnyAuthenticatedUser.get(), ACL.ObjectAction.READ_EXISTING_OBJECT, true));
              acl.putACLEntry(new ACLEntry(AnyAuthenticatedUser.get(), ACL.ObjectAction.WRITE_EXISTING_OBJECT, true));
              try {
                acl.save();
              } catch (com.brivelor.cloud.core.exception.KiiCloudException e) {
                e.printStackTrace();
              }
            }
            return Observable.just(task);
          }
        });

  }


  /**
   * Registers a new user from the sign-up info's user id, email and password. On success the same
   * SignUpUserInfo is emitted back.
   */
  public Observable<SignUpUserInfo> registerUser(final SignUpUserInfo userInfo) {
    return Observable
        .defer(new rx.functions.Func0<Observable<SignUpUserInfo>>() {
          @Override
          public Observable<SignUpUserInfo> call() {
            User.Builder builder = User.builder(userInfo.getUserId());
            builder.withEmail(userInfo.getEmail());
            User user = builder.build();
            try {
              user.register(userInfo.getPassword());
            } catch (com.brivelor.cloud.core.exception.app.CloudException ce) {
              // The error body is parsed as NetworkError JSON, and its message becomes the text of
              // a RuntimeException, which defer delivers as onError. A body that is not valid JSON
              // makes Gson throw instead, and that exception is what the subscriber receives.
              NetworkError networkError = gson.fromJson(ce.getBody(), NetworkError.class);
              throw new RuntimeException(networkError.getMessage());
            } catch (IOException e) {
              // Any IOException is reported with this fixed text, and the original exception is
              // not attached.
              throw new RuntimeException("No Internet Connection");
            }
            return Observable.just(userInfo);
          }
        });
  }

  /**
   * Logs in with a stored access token. Network or service failures end with onError carrying the
   * original exception.
   */
  public Observable<User> loginWithToken(final String accessToken) {
    return Observable
        .defer(new rx.functions.Func0<Observable<User>>() {
          @Override
          public Observable<User> call() {
            User user = null;
            try {
              user = User.loginWithToken(accessToken);
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              e.printStackTrace();
              return Observable.error(e);
            }
            return Observable.just(user);
          }
        });
  }

  /**
   * Failures surface as RuntimeException through onError. For an IOException the message is the
   * exception's own message; for a CloudException it is the error_description field parsed from
   * the response body.
   */
  public Observable<User> login(final String userName,
      final String password) {
    return Observable
        .defer(new rx.functions.Func0<Observable<User>>() {
          @Override
          public Observable<User> call() {
            User user = null;
            try {
              user = User.logIn(userName, password);
            } catch (IOException e) {
              e.printStackTrace();
              throw new RuntimeException(e.getMessage());
            } catch (com.brivelor.cloud.core.exception.app.CloudException ce) {
              LoginError loginError = gson.fromJson(ce.getBody(), LoginError.class);
              throw new RuntimeException(loginError.getError_description());
            }
            return Observable.just(user);
          }
        });
  }

  /**
   * Treats userId as an access token and logs in with it. Any listed failure is printed and a null
   * User is emitted instead of an error, so subscribers must check for null.
   */
  public Observable<User> fetchUser(final String userId) {
    return Observable
        .defer(new rx.functions.Func0<Observable<User>>() {
          @Override
          public Observable<User> call() {
            User user = null;
            try {
              user = User.loginWithToken(userId);
            } catch (IOException
                | com.brivelor.cloud.core.exception.app.InvalidRequestException
                | com.brivelor.cloud.core.exception.app.AuthenticationException
                | com.brivelor.cloud.core.exception.app.ServerErrorException
                | com.brivelor.cloud.core.exception.app.ApiException
                | com.brivelor.cloud.core.exception.app.ConflictException
                | com.brivelor.cloud.core.exception.app.ForbiddenException e) {
              e.printStackTrace();
            }
            return Observable.just(user);
          }
        });
  }

  /**
   * Emits the status stored in the newest object of the user's "loginStatus" bucket. It emits
   * false when the bucket is empty or the query fails.
   */
  public Observable<Boolean> fetchLoginStatus(final User user){
    return Observable
        .defer(new rx.functions.Func0<Observable<Boolean>>() {
          @Override
          public Observable<Boolean> call() {
            BucketQueryRunner bucket = user.newAction("loginStatus");
            com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2();
            // Descending _created order with a limit of 1 means only the most recently created
            // status object is fetched.
            query.orderByDescending("_created");
            query.setLimit(1);

            List<KiiObject> tasks = new ArrayList<>();
            try {
              com.brivelor.cloud.query.QueryPage<KiiObject> queryPage = bucket.executeQuery(query);
              tasks.addAll(queryPage.getResults());
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              e.printStackTrace();
            } catch (Exception e){
              e.getMessage();
            }
            if (tasks.size() == 0){
              return Observable.just(false);
            } else {
              KiiObject task = tasks.get(0);
              // Boolean.valueOf(String) yields true only for "true" in any case. So "TRUE" gives
              // true, while "yes", "1" or a missing field (null) give false.
              return Observable.just(Boolean.valueOf(task.getString("status")));
            }
          }
        });
  }

  // Fetch user information by name.
  public Observable<User> fetchUserByName(final String userName) {
    return Observable
        .defer(new rx.functions.Func0<Observable<User>>() {
          @Override
          public Observable<User> call() {
            User user = null;
            try {
              // A lookup failure, including a name that is not found, is printed and a null User
              // is emitted rather than an error.
              user = User.findUserByUsername(userName);
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException ce) {
              ce.printStackTrace();
            }
            return Observable.just(user);
          }
        });
  }

  /**
   * Looks the user up with findUserByEmail, using the given string as the email address. Failures
   * are printed and null is emitted.
   */
  public Observable<User> fetchUserById(final String userId) {
    return Observable
        .defer(new rx.functions.Func0<Observable<User>>() {
          @Override
          public Observable<User> call() {
            User user = null;
            try {
              user = User.findUserByEmail(userId);
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException ce) {
              ce.printStackTrace();
            }
            return Observable.just(user);
          }
        });
  }


  /**
   * Asks the service to send a password-reset notification by email to the given address. The
   * stream completes with no items whether the request succeeded or failed, so completion does not
   * confirm delivery.
   */
  public Observable<Void> sendVerification(final String email) {
    return Observable
        .defer(new rx.functions.Func0<Observable<Void>>() {
          @Override
          public Observable<Void> call() {
            try {
              User.resetPassword(email, User.NotificationMethod.EMAIL);
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException ce) {
              ce.printStackTrace();
            }
            return Observable.empty();
          }
        });
  }

  /**
   * Updates the user's custom fields, plus email and phone only when they differ from the values
   * the User object holds. Both address arguments must be non-null; a null makes equals throw
   * outside the caught types, and defer turns that into onError.
   */
  public Observable<User> updateUserInfo(final User user, final UserFields userFields,
      final String emailAddress, final String phoneNumber) {
    return Observable
        .defer(new rx.functions.Func0<Observable<User>>() {
          @Override
          public Observable<User> call() {
            try {
              com.brivelor.cloud.core.IdentityData.Builder requestBuilder
                  = com.brivelor.cloud.core.IdentityData.Builder.builderWithName(user.getUsername());
              if (!emailAddress.equals(user.getEmail())) {
                requestBuilder.withEmail(emailAddress);
              }
              // An empty phoneNumber is never sent, so this method cannot clear a stored phone
              // number.
              if (!phoneNumber.equals(user.getPhone()) && !phoneNumber.equals("")) {
                requestBuilder.withPhone(phoneNumber);
              }
              com.brivelor.cloud.core.IdentityData request = requestBuilder.build();
              // The identity request always carries the username; the email and phone are included
              // only when they passed the checks above.
              user.update(request, userFields);
            } catch (IOException e) {
              throw new RuntimeException("No Internet Connection");
            } catch (com.brivelor.cloud.core.exception.app.CloudException ce) {
              NetworkError networkError = gson.fromJson(ce.getBody(), NetworkError.class);
              throw new RuntimeException(networkError.getMessage());
            }
            return Observable.just(user);
          }
        });
  }

  /**
   * Passes null identity data, so only the custom UserFields are changed. Errors map to
   * RuntimeException messages the same way as in updateUserInfo.
   */
  public Observable<User> updateUser(final User user, final UserFields userFields) {
    return Observable
        .defer(new rx.functions.Func0<Observable<User>>() {
          @Override
          public Observable<User> call() {
            try {
              user.update(null, userFields);

            } catch (IOException e) {
              throw new RuntimeException("No Internet Connection");
            } catch (com.brivelor.cloud.core.exception.app.CloudException ce) {
              NetworkError networkError = gson.fromJson(ce.getBody(), NetworkError.class);
              throw new RuntimeException(networkError.getMessage());
            }
            return Observable.just(user);
          }
        });
  }

  /**
   * Uploads the file as the object's body with the content type fixed to image/jpeg, whatever the
   * file holds. Upload failures are printed and the file is still emitted.
   */
  public Observable<File> uploadFile(final KiiObject task, final File file) {
    return Observable
        .defer(new rx.functions.Func0<Observable<File>>() {
          @Override
          public Observable<File> call() {
            try {
              task.uploadBody(file, "image/jpeg");
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException ce) {
              ce.printStackTrace();
            }
            return Observable.just(file);
          }
        });
  }

  // Download image file.
  public Observable<File> downloadImage(final BucketQueryRunner bucketRunner, final File file) {
    return Observable
        .defer(new rx.functions.Func0<Observable<File>>() {
          @Override
          public Observable<File> call() {
            // Prints a marker to standard output before the query; a matching marker is printed
            // after the body is downloaded.
            System.out.println(">>>>下載圖片開始");

            com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2();
            // Sorting by _created descending with a limit of 1 picks the newest object in the
            // bucket the runner points at.
            query.orderByDescending("_created");
            query.setLimit(1);

            KiiObject task = null;
            List<KiiObject> tasks = new ArrayList<>();
            try {
              com.brivelor.cloud.query.QueryPage<KiiObject> queryPage = bucketRunner.executeQuery(query);
              // A null result list is skipped, so tasks stays empty and the stream completes below
              // without emitting.
              if (queryPage.getResults() != null) {
                tasks.addAll(queryPage.getResults());
              }
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException ce) {
              ce.printStackTrace();
              // Only a query failure is reported through onError. A bucket with no objects
              // completes without emitting instead.
              return Observable.error(ce);
            }

            task = tasks.isEmpty() ? null : tasks.get(0);
            if (task == null) {
              return Observable.empty();
            }

            try {
              // The object is refreshed before its body is downloaded into the given file.
              task.refresh();
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              e.printStackTrace();
              return null;
            }

            try {
              task.downloadBody(file);
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              // A ConflictException returns without printing; every other download failure is
              // printed first.
              if (e instanceof com.brivelor.cloud.core.exception.app.ConflictException) {
                return null;
              } else {
                e.printStackTrace();
                return null;
              }
            }

            System.out.println(">>>>下載圖片結束");

            // Decodes the downloaded file and hands the bitmap to CacheHelper together with the
            // same file and the value 100. BitmapFactory.decodeFile returns null when the file
            // cannot be decoded as an image.
            CacheHelper.INSTANCE.saveBitmap(
                BitmapFactory.decodeFile(file.getPath()),
                file,
                100);

            return Observable.just(file);
          }
        });
  }

  /**
   * Changes the password on the server. Any failure is wrapped in a RuntimeException that keeps
   * the original as its cause and arrives through onError. On success the old password string is
   * emitted.
   */
  public Observable<String> changePassword(final User user, final String oldPassword,
      final String newPassword) {
    return Observable
        .defer(new rx.functions.Func0<Observable<String>>() {
          @Override
          public Observable<String> call() {
            try {
              user.changePassword(oldPassword, newPassword);
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              throw new RuntimeException(e);
            }
            return Observable.just(oldPassword);
          }
        });
  }

  /**
   * Runs the query once against the user's bucket and keeps only the first result page. A failed
   * query is printed and a model with an empty object list is emitted.
   */
  public Observable<KiiModel> queryUserObjects(final User user, final String bucketName,
      final com.brivelor.cloud.query.Query2 query) {
    return Observable
        .defer(new rx.functions.Func0<Observable<KiiModel>>() {
          @Override
          public Observable<KiiModel> call() {
            List<KiiObject> tasks = new ArrayList<>();
            try {
              BucketQueryRunner bucket = user.newAction(bucketName);
              com.brivelor.cloud.query.QueryPage<KiiObject> result = bucket.executeQuery(query);
              tasks = result.getResults();
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              e.printStackTrace();
            }
            KiiModel kiiModel = new KiiModel(user);
            kiiModel.setObjects(tasks);
            return Observable.just(kiiModel);
          }
        });
  }

  /**
   * Runs the query against the group's bucket. When queryNext is true it keeps fetching pages
   * until none remain; when false only the first page is kept. Any failure ends the stream with
   * onError.
   */
  public Observable<KiiModel> queryGroupObjects(final KiiGroup group, final String bucketName,
      final boolean queryNext, final com.brivelor.cloud.query.Query2 query) {
    return Observable
        .defer(new rx.functions.Func0<Observable<KiiModel>>() {
          @Override
          public Observable<KiiModel> call() {
            List<KiiObject> tasks = new ArrayList<>();
            try {
              BucketQueryRunner bucket = group.newAction(bucketName);
              com.brivelor.cloud.query.QueryPage<KiiObject> result = bucket.executeQuery(query);
              tasks = result.getResults();

              // Each later page's results are appended to the list from the first page, so the
              // model holds every object in page order.
              if (queryNext) {
                while (result.hasNext()) {
                  result = result.fetchNextPage();
                  tasks.addAll(result.getResults());
                }
              }


            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              e.printStackTrace();
              return Observable.error(e);
            }
            KiiModel kiiModel = new KiiModel(group);
            kiiModel.setObjects(tasks);
            return Observable.just(kiiModel);
          }
        });
  }

  // Runs at once rather than on subscription, reporting the running count after each page.
  public Observable<KiiModel> queryGroupObjectsWithProgress(final KiiGroup group,
      final String bucketName,
      final rx.subjects.PublishSubject<Integer> progress, final com.brivelor.cloud.query.Query2 query) {
    // The whole query runs during this call, before anything subscribes, and the returned
    // Observable replays only the finished model. The progress subject is never completed here.
    List<KiiObject> tasks = new ArrayList<>();
    try {
      BucketQueryRunner bucket = group.newAction(bucketName);
      com.brivelor.cloud.query.QueryPage<KiiObject> result = bucket.executeQuery(query);
      tasks = result.getResults();
      // Each onNext carries the running total, not the page size. For example, pages of 200, 200
      // and 50 objects send 200, 400 and 450.
      progress.onNext(tasks.size());

      while (result.hasNext()) {
        result = result.fetchNextPage();
        tasks.addAll(result.getResults());
        progress.onNext(tasks.size());
      }
    } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
      // On failure the model still holds whatever was collected before the error: nothing if the
      // first query failed, or the earlier pages if a later fetch failed.
      e.printStackTrace();
    }
    KiiModel kiiModel = new KiiModel(group);
    kiiModel.setObjects(tasks);
    return Observable.just(kiiModel);
  }

  /**
   * Emits the number of objects in the user's bucket that match the query. A failure is printed
   * and 0 is emitted, which looks the same as no matches.
   */
  public Observable<Integer> countUserObjects(final User user, final String bucketName,
      final com.brivelor.cloud.query.Query2 query) {
    return Observable
        .defer(new rx.functions.Func0<Observable<Integer>>() {
          @Override
          public Observable<Integer> call() {
            Integer count = 0;
            try {
              BucketQueryRunner bucketRunner = user.newAction(bucketName);
              count = bucketRunner.count(query);
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              e.printStackTrace();
            }
            return Observable.just(count);
          }
        });
  }

  /**
   * Same as countUserObjects but against a group's bucket; failures also emit 0.
   */
  public Observable<Integer> countGroupObjects(final KiiGroup group, final String bucketName,
      final com.brivelor.cloud.query.Query2 query) {
    return Observable
        .defer(new rx.functions.Func0<Observable<Integer>>() {
          @Override
          public Observable<Integer> call() {
            Integer count = 0;
            try {
              BucketQueryRunner bucketRunner = group.newAction(bucketName);
              count = bucketRunner.count(query);
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              e.printStackTrace();
            }
            return Observable.just(count);
          }
        });
  }

  /**
   * Builds the object from its URI and refreshes it from the server. A failed refresh is printed
   * and the unrefreshed object is still emitted.
   */
  public Observable<KiiObject> fetchObjectByUri(final Uri objectUri) {
    return Observable
        .defer(new rx.functions.Func0<Observable<KiiObject>>() {
          @Override
          public Observable<KiiObject> call() {
            KiiObject task = KiiObject.createByUri(objectUri);
            try {
              task.refresh();
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              e.printStackTrace();
            }
            return Observable.just(task);
          }
        });
  }

  /**
   * Deletes the object and emits the given user so a chain can continue with that user. A delete
   * failure is only printed.
   */
  public Observable<User> deleteObject(final User user, final KiiObject task) {
    return Observable
        .defer(new rx.functions.Func0<Observable<User>>() {
          @Override
          public Observable<User> call() {
            try {
              task.delete();
            } catch (com.brivelor.cloud.core.exception.app.CloudException | IOException e) {
              e.printStackTrace();
            }
            return Observable.just(user);
          }
        });
  }

  /**
   * Searches the groups the user belongs to for one with this exact name, and otherwise creates a
   * new group with that name. A failure to list memberships ends with onError.
   */
  public Observable<KiiGroup> getOrCreateGroup(final User user, final String groupName) {
    return Observable
        .defer(new rx.functions.Func0<Observable<KiiGroup>>() {
          @Override
          public Observable<KiiGroup> call() {
            List<KiiGroup> groups = new ArrayList<>();
            try {
              groups = user.memberOfGroups();
            } catch (com.brivelor.cloud.core.exception.app.InvalidRequestException
                | com.brivelor.cloud.core.exception.app.AuthenticationException
                | com.brivelor.cloud.core.exception.app.ServerErrorException
                | com.brivelor.cloud.core.exception.app.ApiException
                | IOException
                | com.brivelor.cloud.core.exception.app.ForbiddenException
                | com.brivelor.cloud.core.exception.app.ConflictException e) {
              e.printStackTrace();
              return Observable.error(e);
            }

            // The first group whose name matches is emitted, so with duplicate names the one
            // listed first wins. Names are compared with equals, so case must match.
            for (KiiGroup group : groups) {
              if (group.getGroupName().equals(groupName)) {
                return Observable.just(group);
              }
            }

            // The new group is created through AppConfig.group and saved. A failed save is printed
            // and the unsaved group is still emitted.
            KiiGroup group = AppConfig.group(groupName);
            try {
              group.save();
            } catch (com.brivelor.cloud.core.exception.KiiCloudException e) {
              e.printStackTrace();
            }
            return Observable.just(group);
          }
        });
  }

  /**
   * Recreates the topic on every call: the topic is looked up through User.currentUserTopic, so it
   * belongs to the logged-in user rather than to the user argument. Any existing topic with this
   * name is deleted, then a new one is saved and opened to all authenticated users.
   */
  public Observable<Topic> createTopic(final User user, final String topicName) {
    return Observable
        .defer(new rx.functions.Func0<Observable<Topic>>() {
          @Override
          public Observable<Topic> call() {
            Topic topic = User.currentUserTopic(topicName);
            boolean exists = false;
            try {
              exists = topic.exists();
            } catch (com.brivelor.cloud.core.exception.app.InvalidRequestException
                | com.brivelor.cloud.core.exception.app.AuthenticationException
                | com.brivelor.cloud.core.exception.app.ServerErrorException
                | com.brivelor.cloud.core.exception.app.ConflictException
                | com.brivelor.cloud.core.exception.app.ForbiddenException
                | IOException
                | com.brivelor.cloud.core.exception.app.ApiException e) {
              // If the existence check fails, exists stays false and no delete is tried before the
              // save.
              e.printStackTrace();
            }
            // Deleting first means the saved topic is a new one, not the earlier topic.
            if (exists) {
              try {
                topic.delete();
              } catch (com.brivelor.cloud.core.exception.app.InvalidRequestException
                  | com.brivelor.cloud.core.exception.app.AuthenticationException
                  | com.brivelor.cloud.core.exception.app.ServerErrorException
                  | com.brivelor.cloud.core.exception.app.ConflictException
                  | com.brivelor.cloud.core.exception.app.ForbiddenException
                  | IOException
                  | com.brivelor.cloud.core.exception.app.ApiException e) {
                e.printStackTrace();
              }
            }

            try {
              topic.save();
            } catch (com.brivelor.cloud.core.exception.app.InvalidRequestException
                | com.brivelor.cloud.core.exception.app.AuthenticationException
                | com.brivelor.cloud.core.exception.app.ServerErrorException
                | com.brivelor.cloud.core.exception.app.ConflictException
                | com.brivelor.cloud.core.exception.app.ForbiddenException
                | IOException
                | com.brivelor.cloud.core.exception.app.ApiException e) {
              e.printStackTrace();
              // Only a failed topic save is reported through onError. Failures of the existence
              // check, the delete or the ACL save are printed and the flow continues.
              return Observable.error(e);
            }

            // Grants every authenticated user both subscribe and send rights, so others can
            // subscribe to this topic and post to it.
            ACL acl = topic.acl();
            ACLEntry subscribingGranted
                = new ACLEntry(AnyAuthenticatedUser.get(), ACL.TopicAction.SUBSCRIBE_TO_TOPIC, true);
            ACLEntry messageSendingGranted
                = new ACLEntry(AnyAuthenticatedUser.get(), ACL.TopicAction.SEND_MESSAGE_TO_TOPIC, true);
            acl.putACLEntry(subscribingGranted);
            acl.putACLEntry(messageSendingGranted);

            try {
              acl.save();
            } catch (com.brivelor.cloud.core.exception.KiiCloudException e) {
              e.printStackTrace();
            }

            return Observable.just(topic);
          }
        });
  }

  /**
   * Subscribes the given user's push subscription to the topic. Failures are printed and the topic
   * is emitted either way.
   */
  public Observable<Topic> subscribeToTopic(final User user, final Topic topic){
    return Observable
        .defer(new rx.functions.Func0<Observable<Topic>>() {
          @Override
          public Observable<Topic> call() {
            try {
              user.pushSubscription().enable(topic);
            } catch (com.brivelor.cloud.core.exception.app.InvalidRequestException
                | com.brivelor.cloud.core.exception.app.AuthenticationException
                | com.brivelor.cloud.core.exception.app.ServerErrorException
                | com.brivelor.cloud.core.exception.app.ConflictException
                | com.brivelor.cloud.core.exception.app.ForbiddenException
                | IOException
                | com.brivelor.cloud.core.exception.app.ApiException e) {
              e.printStackTrace();
            }

            return Observable.just(topic);
          }
        });
  }


  /**
   * Disables the subscription through User.getCurrentUser(), not through the user argument. That
   * user is only carried into the emitted pair, and failures are printed.
   */
  public Observable<Pair<Topic, User>> unsubscribeFromTopic(final User user, final Topic topic) {
    return Observable
        .defer(new rx.functions.Func0<Observable<Pair<Topic, User>>>() {
          @Override
          public Observable<Pair<Topic, User>> call() {
            try {
              User.getCurrentUser().pushSubscription().disable(topic);
            } catch (IOException | com.brivelor.cloud.core.exception.app.CloudException e) {
              e.printStackTrace();
            }
            return Observable.just(new Pair<>(topic, user));
          }
        });
  }


  /**
   * Sends a push message to the named topic of the given user. The message's data map holds the
   * kvs pairs plus the alert text, with iOS sound and Android GCM settings. Send failures are
   * printed and the user is still emitted.
   */
  public Observable<User> sendTopicMessage(final User user, final String topicName,
      final String alertBody, final String... kvs) {
    return Observable
        .defer(new rx.functions.Func0<Observable<User>>() {
          @Override
          public Observable<User> call() {
            Topic topic = user.topic(topicName);

            PushMessage.MessageData messageData = new PushMessage.MessageData();
            // As elsewhere, kvs must have an even length. Each pair becomes a string entry in the
            // message data.
            for (int k = 0; k < kvs.length; k += 2) {
              messageData.put(kvs[k], kvs[k + 1]);
            }
            // alertBody is put after the pairs, so it replaces any kvs pair that uses the key
            // "alertBody". It is stored even when it is null.
            messageData.put("alertBody", alertBody);

            com.brivelor.cloud.core.IosPushMessage iosMessage;
            // The iOS alert body is set only for a non-null alertBody. The "alarm" sound is set in
            // both branches.
            if (alertBody != null) {
              iosMessage = com.brivelor.cloud.core.IosPushMessage.builder()
                  .setBody(alertBody)
                  .setSound("alarm")
                  .build();
            } else {
              iosMessage = com.brivelor.cloud.core.IosPushMessage.builder()
                  .setSound("alarm")
                  .build();
            }

            // The GCM part sets only a time-to-live of 20.
            com.brivelor.cloud.core.GcmPushMessage filter = com.brivelor.cloud.core.GcmPushMessage.builder()
                .setTimeToLive(20)
                .build();

            PushMessage message = PushMessage.builder(messageData)
                .setApns(iosMessage)
                .setGcm(filter)
                .build();

            try {
              topic.sendMessage(message);
            } catch (com.brivelor.cloud.core.exception.app.InvalidRequestException
                | com.brivelor.cloud.core.exception.app.AuthenticationException
                | com.brivelor.cloud.core.exception.app.ServerErrorException
                | com.brivelor.cloud.core.exception.app.ConflictException
                | com.brivelor.cloud.core.exception.app.ForbiddenException
                | IOException
                | com.brivelor.cloud.core.exception.app.ApiException e) {
              e.printStackTrace();
            }

            return Observable.just(user);
          }
        });
  }

  /**
   * Sends a data-carrying push with the same pairs in both the general message data and the iOS
   * payload data. The iOS part sets content-available to 1, and no GCM settings are attached.
   * Failures are printed and the user is emitted.
   */
  public Observable<User> sendTopicMessageWithData(final User user, final String topicName,
      final String alertBody, final String... kvs) {
    return Observable
        .defer(new rx.functions.Func0<Observable<User>>() {
          @Override
          public Observable<User> call() {
            Topic topic = user.topic(topicName);

            PushMessage.MessageData messageData = new PushMessage.MessageData();
            com.brivelor.cloud.core.IosPushMessage.IosPushData iosPushData = new com.brivelor.cloud.core.IosPushMessage.IosPushData();
            for (int k = 0; k < kvs.length; k += 2) {
              messageData.put(kvs[k], kvs[k + 1]);
              iosPushData.put(kvs[k], kvs[k + 1]);
            }

            com.brivelor.cloud.core.IosPushMessage iosMessage;
            // As in sendTopicMessage, the iOS body is set only when alertBody is non-null. Here
            // alertBody is not added to the data maps.
            if (alertBody != null) {
              iosMessage = com.brivelor.cloud.core.IosPushMessage.builder()
                  .setContentAvailable(1)
                  .setData(iosPushData)
                  .setBody(alertBody)
                  .build();
            } else {
              iosMessage = com.brivelor.cloud.core.IosPushMessage.builder()
                  .setContentAvailable(1)
                  .setData(iosPushData)
                  .build();
            }

            PushMessage message = PushMessage.builder(messageData)
                .setApns(iosMessage)
                .build();

            try {
              topic.sendMessage(message);
            } catch (com.brivelor.cloud.core.exception.app.InvalidRequestException
                | com.brivelor.cloud.core.exception.app.AuthenticationException
                | com.brivelor.cloud.core.exception.app.ServerErrorException
                | com.brivelor.cloud.core.exception.app.ConflictException
                | com.brivelor.cloud.core.exception.app.ForbiddenException
                | IOException
                | com.brivelor.cloud.core.exception.app.ApiException e) {
              e.printStackTrace();
            }
            return Observable.just(user);
          }
        });
  }

  /**
   * Deletes the user account and completes without emitting, whether or not the delete succeeded.
   * Failures are only printed.
   */
  public Observable<Void> deleteUser(final User user) {
    return Observable
        .defer(new rx.functions.Func0<Observable<Void>>() {
          @Override
          public Observable<Void> call() {
            try {
              user.delete();
            } catch (IOException
                | com.brivelor.cloud.core.exception.app.ConflictException
                | com.brivelor.cloud.core.exception.app.ForbiddenException
                | com.brivelor.cloud.core.exception.app.ServerErrorException
                | com.brivelor.cloud.core.exception.app.ApiException
                | com.brivelor.cloud.core.exception.app.InvalidRequestException
                | com.brivelor.cloud.core.exception.app.AuthenticationException e) {
              e.printStackTrace();
            }

            return Observable.empty();
          }
        });
  }

  /**
   * Reloads the group's data from the server. A failure is printed and the group is still emitted.
   */
  public Observable<KiiGroup> refreshGroup(final KiiGroup group) {
    return Observable
        .defer(new rx.functions.Func0<Observable<KiiGroup>>() {
          @Override
          public Observable<KiiGroup> call() {
            try {
              group.refresh();
            } catch (com.brivelor.cloud.core.exception.KiiCloudException e) {
              e.printStackTrace();
            }

            return Observable.just(group);
          }
        });
  }


  /**
   * Saves the group to the server, printing any failure and emitting the group either way.
   */
  public Observable<KiiGroup> saveGroup(final KiiGroup group) {
    return Observable
        .defer(new rx.functions.Func0<Observable<KiiGroup>>() {
          @Override
          public Observable<KiiGroup> call() {
            try {
              group.save();
            } catch (com.brivelor.cloud.core.exception.KiiCloudException e) {
              e.printStackTrace();
            }

            return Observable.just(group);
          }
        });
  }


  /**
   * Fetches the group's members, refreshes each one through refreshMember, and emits them
   * collected into one list with toList.
   */
  public Observable<List<User>> fetchGroupMembers(final KiiGroup group) {
    return Observable
        .defer(new rx.functions.Func0<Observable<List<User>>>() {
          @Override
          public Observable<List<User>> call() {
            List<User> users = null;
            try {
              users = group.fetchMembers();
            } catch (com.brivelor.cloud.core.exception.KiiCloudException e) {
              // Only a failure to fetch the member list ends in onError. A failed refresh of a
              // single member is absorbed by refreshMember.
              return Observable.error(e);
            }

            // A null member list is emitted as a single null value instead of a list.
            if(users == null) return Observable.just(null);
            else {

              // Each member goes through refreshMember, which always emits the user. The collected
              // list therefore has one entry per member, and an empty member list yields an empty
              // list.
              return Observable.from(users)
                  .flatMap(new rx.functions.Func1<User, Observable<User>>() {
                    @Override
                    public Observable<User> call(User user) {

                      return refreshMember(user);
                    }
                  })
                  .toList();
            }
          }
        });
  }


  /**
   * Reloads the user's data from the server. Any listed failure is printed and the same User is
   * emitted, possibly unrefreshed.
   */
  public Observable<User> refreshMember(final User user) {
    return Observable
        .defer(new rx.functions.Func0<Observable<User>>() {
          @Override
          public Observable<User> call() {
            try {
              user.refresh();
            } catch (IOException
                | com.brivelor.cloud.core.exception.app.InvalidRequestException
                | com.brivelor.cloud.core.exception.app.AuthenticationException
                | com.brivelor.cloud.core.exception.app.ServerErrorException
                | com.brivelor.cloud.core.exception.app.ConflictException
                | com.brivelor.cloud.core.exception.app.ForbiddenException
                | com.brivelor.cloud.core.exception.app.ApiException
                    e) {
              e.printStackTrace();
            }

            return Observable.just(user);
          }
        });
  }
}
