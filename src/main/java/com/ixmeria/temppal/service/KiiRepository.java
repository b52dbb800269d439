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
import com.brivelor.cloud.core.aa;
import com.brivelor.cloud.core.ab;
import com.brivelor.cloud.core.ag;
import com.brivelor.cloud.core.g_2;
import com.brivelor.cloud.core.h_2;
import com.brivelor.cloud.core.i;
import com.brivelor.cloud.core.k;
import com.brivelor.cloud.core.n;
import com.brivelor.cloud.core.p;
import com.brivelor.cloud.core.r;
import com.brivelor.cloud.core.t;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public enum KiiRepository {
  INSTANCE;
  private final Gson gson = new Gson();


  // grants query and create access on the user's bucket
  public Observable<ab> grantBucketAccess(final ab user, final String bucketName) {
    return Observable
        .defer(new rx.c.d_2<Observable<ab>>() {
          @Override
          public Observable<ab> call() {
            h_2 subscriber = user.eF(bucketName).LC();
            subscriber.b(new i(k.Lv(), h_2.d_2.QUERY_OBJECTS_IN_BUCKET, true));
            subscriber.b(new i(k.Lv(), h_2.d_2.CREATE_OBJECTS_IN_BUCKET, true));
            try {
              subscriber.save();
            } catch (com.brivelor.cloud.c.c.a_2 e) {
              e.printStackTrace();
            }
            return Observable.just(user);
          }
        });
  }

  public Observable<p> grantGroupBucketAccess(final p group, final String bucketName) {
    return Observable
        .defer(new rx.c.d_2<Observable<p>>() {
          @Override
          public Observable<p> call() {
            h_2 subscriber = group.eF(bucketName).LC();
            subscriber.b(new i(k.Lv(), h_2.d_2.QUERY_OBJECTS_IN_BUCKET, true));
            subscriber.b(new i(k.Lv(), h_2.d_2.CREATE_OBJECTS_IN_BUCKET, true));
            try {
              subscriber.save();
            } catch (com.brivelor.cloud.c.c.a_2 e) {
              e.printStackTrace();
            }
            return Observable.just(group);
          }
        });
  }


  public Observable<KiiModel> saveObject(final ab user, final String bucketName,
      final boolean publiclyReadable, final String... kvs) {
    return Observable
        .defer(new rx.c.d_2<Observable<KiiModel>>() {
          @Override
          public Observable<KiiModel> call() {
            r task = user.eF(bucketName).Ly();
            for (int k = 0; k < kvs.length; k += 2) {
              task.set(kvs[k], kvs[k + 1]);
            }

            try {
              task.save();
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              e.printStackTrace();
            }
            if (publiclyReadable) {
              h_2 subscriber = task.LC();
              subscriber.b(new i(k.Lv(), h_2.e_2.READ_EXISTING_OBJECT, true));
              subscriber.b(new i(k.Lv(), h_2.e_2.WRITE_EXISTING_OBJECT, true));
              try {
                subscriber.save();
              } catch (com.brivelor.cloud.c.c.a_2 e) {
                e.printStackTrace();
              }
            }
            KiiModel kiiModel = new KiiModel(user);
            kiiModel.setObject(task);
            return Observable.just(kiiModel);
          }
        });
  }

  public Observable<Pair<Boolean, KiiModel>> saveGroupObject(final p group, final String bucketName,
      final com.brivelor.cloud.c.d_2 geoPoint, final String... kvs) {
    return Observable
        .defer(new rx.c.d_2<Observable<Pair<Boolean, KiiModel>>>() {
          @Override
          public Observable<Pair<Boolean, KiiModel>> call() {
            r task = group.eF(bucketName).Ly();
            for (int k = 0; k < kvs.length; k += 2) {
              task.set(kvs[k], kvs[k + 1]);
            }
            if (geoPoint != null) {
              task.a("location", geoPoint);
            }
            boolean saved = false;
            try {
              task.save();
              saved = true;
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              e.printStackTrace();
            }
            KiiModel kiiModel = new KiiModel(group);
            kiiModel.setObject(task);
            return Observable.just(new Pair<Boolean, KiiModel>(saved, kiiModel));
          }
        });
  }

  public Observable<r> updateObjectFromUri(final android.net.Uri uri,
      final boolean publiclyReadable, final String... kvs) {
    return Observable
        .defer(new rx.c.d_2<Observable<r>>() {
          @Override
          public Observable<r> call() {
            r task = r.q(uri);
            try {
              task.refresh();
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              e.printStackTrace();
            }
            for (int k = 0; k < kvs.length; k += 2) {
              task.set(kvs[k], kvs[k + 1]);
            }
            try {
              task.save();
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              e.printStackTrace();
            }
            if (publiclyReadable) {
              h_2 subscriber = task.LC();
              subscriber.b(new i(k.Lv(), h_2.e_2.READ_EXISTING_OBJECT, true));
              subscriber.b(new i(k.Lv(), h_2.e_2.WRITE_EXISTING_OBJECT, true));
              try {
                subscriber.save();
              } catch (com.brivelor.cloud.c.c.a_2 e) {
                e.printStackTrace();
              }
            }
            return Observable.just(task);
          }
        });

  }


  public Observable<SignUpUserInfo> registerUser(final SignUpUserInfo userInfo) {
    return Observable
        .defer(new rx.c.d_2<Observable<SignUpUserInfo>>() {
          @Override
          public Observable<SignUpUserInfo> call() {
            ab.a_2 builder = ab.eO(userInfo.getUserId());
            builder.fg(userInfo.getEmail());
            ab user = builder.Mi();
            try {
              user.eN(userInfo.getPassword());
            } catch (com.brivelor.cloud.c.c.a.a_2 ce) {
              NetworkError networkError = gson.fromJson(ce.getBody(), NetworkError.class);
              throw new RuntimeException(networkError.getMessage());
            } catch (IOException e) {
              throw new RuntimeException("No Internet Connection");
            }
            return Observable.just(userInfo);
          }
        });
  }

  public Observable<ab> loginWithToken(final String accessToken) {
    return Observable
        .defer(new rx.c.d_2<Observable<ab>>() {
          @Override
          public Observable<ab> call() {
            ab user = null;
            try {
              ag userFields = new ag();
              userFields.fo(accessToken);
              user = ab.b(userFields);
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              e.printStackTrace();
            }
            return Observable.just(user);
          }
        });
  }

  public Observable<ab> login(final String userName,
      final String password) {
    return Observable
        .defer(new rx.c.d_2<Observable<ab>>() {
          @Override
          public Observable<ab> call() {
            ab user = null;
            try {
              user = ab.ag(userName, password);
            } catch (IOException e) {
              e.printStackTrace();
              throw new RuntimeException(e.getMessage());
            } catch (com.brivelor.cloud.c.c.a.a_2 ce) {
              LoginError loginError = gson.fromJson(ce.getBody(), LoginError.class);
              throw new RuntimeException(loginError.getError_description());
            }
            return Observable.just(user);
          }
        });
  }

  public Observable<ab> fetchUser(final String userId) {
    return Observable
        .defer(new rx.c.d_2<Observable<ab>>() {
          @Override
          public Observable<ab> call() {
            ab user = null;
            try {
              user = ab.eJ(userId);
            } catch (IOException
                | com.brivelor.cloud.c.c.a.b_2
                | com.brivelor.cloud.c.c.a.g
                | com.brivelor.cloud.c.c.a.c_2
                | com.brivelor.cloud.c.c.a.d_2
                | com.brivelor.cloud.c.c.a.e_2
                | com.brivelor.cloud.c.c.a.h e) {
              e.printStackTrace();
            }
            return Observable.just(user);
          }
        });
  }

  public Observable<Boolean> fetchLoginStatus(final ab user){
    return Observable
        .defer(new rx.c.d_2<Observable<Boolean>>() {
          @Override
          public Observable<Boolean> call() {
            n bucket = user.eF("loginStatus");
            com.brivelor.cloud.c.e.b_2 query = new com.brivelor.cloud.c.e.b_2();
            query.fs("_created");
            query.gs(1);

            List<r> tasks = new ArrayList<>();
            try {
              com.brivelor.cloud.c.e.c_2<r> queryPage = bucket.a(query);
              tasks.addAll(queryPage.MG());
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              e.printStackTrace();
            } catch (Exception e){
              e.getMessage();
            }
            if (tasks.size() == 0){
              return Observable.just(false);
            } else {
              r task = tasks.get(0);
              return Observable.just(Boolean.valueOf(task.getString("status")));
            }
          }
        });
  }

  // Fetch user information by name.
  public Observable<ab> fetchUserByName(final String userName) {
    return Observable
        .defer(new rx.c.d_2<Observable<ab>>() {
          @Override
          public Observable<ab> call() {
            ab user = null;
            try {
              user = ab.fa(userName);
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 ce) {
              ce.printStackTrace();
            }
            return Observable.just(user);
          }
        });
  }

  public Observable<ab> fetchUserById(final String userId) {
    return Observable
        .defer(new rx.c.d_2<Observable<ab>>() {
          @Override
          public Observable<ab> call() {
            ab user = null;
            try {
              user = ab.eZ(userId);
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 ce) {
              ce.printStackTrace();
            }
            return Observable.just(user);
          }
        });
  }


  public Observable<Void> sendVerification(final String email) {
    return Observable
        .defer(new rx.c.d_2<Observable<Void>>() {
          @Override
          public Observable<Void> call() {
            try {
              ab.a(email, ab.b_2.EMAIL);
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 ce) {
              ce.printStackTrace();
            }
            return Observable.aaZ();
          }
        });
  }

  public Observable<ab> updateUserInfo(final ab user, final ag userFields,
      final String emailAddress, final String phoneNumber) {
    return Observable
        .defer(new rx.c.d_2<Observable<ab>>() {
          @Override
          public Observable<ab> call() {
            try {
              com.brivelor.cloud.c.e_2.a_2 requestBuilder
                  = com.brivelor.cloud.c.e_2.a_2.eu(user.getUsername());
              if (!emailAddress.equals(user.getEmail())) {
                requestBuilder.ew(emailAddress);
              }
              if (!phoneNumber.equals(user.getPhone()) && !phoneNumber.equals("")) {
                requestBuilder.ex(phoneNumber);
              }
              com.brivelor.cloud.c.e_2 request = requestBuilder.La();
              user.a(request, userFields);
            } catch (IOException e) {
              throw new RuntimeException("No Internet Connection");
            } catch (com.brivelor.cloud.c.c.a.a_2 ce) {
              NetworkError networkError = gson.fromJson(ce.getBody(), NetworkError.class);
              throw new RuntimeException(networkError.getMessage());
            }
            return Observable.just(user);
          }
        });
  }

  public Observable<ab> updateUser(final ab user, final ag userFields) {
    return Observable
        .defer(new rx.c.d_2<Observable<ab>>() {
          @Override
          public Observable<ab> call() {
            try {
              user.a(null, userFields);

            } catch (IOException e) {
              throw new RuntimeException("No Internet Connection");
            } catch (com.brivelor.cloud.c.c.a.a_2 ce) {
              NetworkError networkError = gson.fromJson(ce.getBody(), NetworkError.class);
              throw new RuntimeException(networkError.getMessage());
            }
            return Observable.just(user);
          }
        });
  }

  public Observable<File> uploadFile(final r task, final File file) {
    return Observable
        .defer(new rx.c.d_2<Observable<File>>() {
          @Override
          public Observable<File> call() {
            try {
              task.a(file, "image/jpeg");
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 ce) {
              ce.printStackTrace();
            }
            return Observable.just(file);
          }
        });
  }

  // Download image file.
  public Observable<File> downloadImage(final n bucketRunner, final File file) {
    return Observable
        .defer(new rx.c.d_2<Observable<File>>() {
          @Override
          public Observable<File> call() {
            System.out.println(">>>>下載圖片開始");

            com.brivelor.cloud.c.e.b_2 query = new com.brivelor.cloud.c.e.b_2();
            query.fs("_created");
            query.gs(1);

            r task = null;
            List<r> tasks = new ArrayList<>();
            try {
              com.brivelor.cloud.c.e.c_2<r> queryPage = bucketRunner.a(query);
              if (queryPage.MG() != null) {
                tasks.addAll(queryPage.MG());
              }
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 ce) {
              ce.printStackTrace();
              return null;
            }

            task = tasks.get(0);
            if (task == null) {
              return null;
            }

            try {
              task.refresh();
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              e.printStackTrace();
              return null;
            }

            try {
              task.h(file);
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              if (e instanceof com.brivelor.cloud.c.c.a.e_2) {
                return null;
              } else {
                e.printStackTrace();
                return null;
              }
            }

            System.out.println(">>>>下載圖片結束");

            CacheHelper.INSTANCE.saveBitmap(
                BitmapFactory.decodeFile(file.getPath()),
                file,
                100);

            return Observable.just(file);
          }
        });
  }

  public Observable<String> changePassword(final ab user, final String oldPassword,
      final String newPassword) {
    return Observable
        .defer(new rx.c.d_2<Observable<String>>() {
          @Override
          public Observable<String> call() {
            try {
              user.ai(oldPassword, newPassword);
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              throw new RuntimeException(e);
            }
            return Observable.just(oldPassword);
          }
        });
  }

  public Observable<KiiModel> queryUserObjects(final ab user, final String bucketName,
      final com.brivelor.cloud.c.e.b_2 query) {
    return Observable
        .defer(new rx.c.d_2<Observable<KiiModel>>() {
          @Override
          public Observable<KiiModel> call() {
            List<r> tasks = new ArrayList<>();
            try {
              n bucket = user.eF(bucketName);
              com.brivelor.cloud.c.e.c_2<r> result = bucket.a(query);
              tasks = result.MG();
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              e.printStackTrace();
            }
            KiiModel kiiModel = new KiiModel(user);
            kiiModel.setObjects(tasks);
            return Observable.just(kiiModel);
          }
        });
  }

  public Observable<KiiModel> queryGroupObjects(final p group, final String bucketName,
      final boolean queryNext, final com.brivelor.cloud.c.e.b_2 query) {
    return Observable
        .defer(new rx.c.d_2<Observable<KiiModel>>() {
          @Override
          public Observable<KiiModel> call() {
            List<r> tasks = new ArrayList<>();
            try {
              n bucket = group.eF(bucketName);
              com.brivelor.cloud.c.e.c_2<r> result = bucket.a(query);
              tasks = result.MG();

              if (queryNext) {
                while (result.hasNext()) {
                  result = result.MI();
                  tasks.addAll(result.MG());
                }
              }


            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              e.printStackTrace();
            }
            KiiModel kiiModel = new KiiModel(group);
            kiiModel.setObjects(tasks);
            return Observable.just(kiiModel);
          }
        });
  }

  // Runs at once rather than on subscription, reporting the running count after each page.
  public Observable<KiiModel> queryGroupObjectsWithProgress(final p group,
      final String bucketName,
      final rx.g.b_2<Integer> progress, final com.brivelor.cloud.c.e.b_2 query) {
    List<r> tasks = new ArrayList<>();
    try {
      n bucket = group.eF(bucketName);
      com.brivelor.cloud.c.e.c_2<r> result = bucket.a(query);
      tasks = result.MG();
      progress.onNext(tasks.size());

      while (result.hasNext()) {
        result = result.MI();
        tasks.addAll(result.MG());
        progress.onNext(tasks.size());
      }
    } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
      e.printStackTrace();
    }
    KiiModel kiiModel = new KiiModel(group);
    kiiModel.setObjects(tasks);
    return Observable.just(kiiModel);
  }

  public Observable<Integer> countUserObjects(final ab user, final String bucketName,
      final com.brivelor.cloud.c.e.b_2 query) {
    return Observable
        .defer(new rx.c.d_2<Observable<Integer>>() {
          @Override
          public Observable<Integer> call() {
            Integer count = 0;
            try {
              n bucketRunner = user.eF(bucketName);
              count = bucketRunner.b(query);
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              e.printStackTrace();
            }
            return Observable.just(count);
          }
        });
  }

  public Observable<Integer> countGroupObjects(final p group, final String bucketName,
      final com.brivelor.cloud.c.e.b_2 query) {
    return Observable
        .defer(new rx.c.d_2<Observable<Integer>>() {
          @Override
          public Observable<Integer> call() {
            Integer count = 0;
            try {
              n bucketRunner = group.eF(bucketName);
              count = bucketRunner.b(query);
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              e.printStackTrace();
            }
            return Observable.just(count);
          }
        });
  }

  public Observable<r> fetchObjectByUri(final Uri objectUri) {
    return Observable
        .defer(new rx.c.d_2<Observable<r>>() {
          @Override
          public Observable<r> call() {
            r task = r.q(objectUri);
            try {
              task.refresh();
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              e.printStackTrace();
            }
            return Observable.just(task);
          }
        });
  }

  public Observable<ab> deleteObject(final ab user, final r task) {
    return Observable
        .defer(new rx.c.d_2<Observable<ab>>() {
          @Override
          public Observable<ab> call() {
            try {
              task.delete();
            } catch (com.brivelor.cloud.c.c.a.a_2 | IOException e) {
              e.printStackTrace();
            }
            return Observable.just(user);
          }
        });
  }

  public Observable<p> getOrCreateGroup(final ab user, final String groupName) {
    return Observable
        .defer(new rx.c.d_2<Observable<p>>() {
          @Override
          public Observable<p> call() {
            List<p> groups = new ArrayList<>();
            try {
              groups = user.Mg();
            } catch (com.brivelor.cloud.c.c.a.b_2
                | com.brivelor.cloud.c.c.a.g
                | com.brivelor.cloud.c.c.a.c_2
                | com.brivelor.cloud.c.c.a.d_2
                | IOException
                | com.brivelor.cloud.c.c.a.h
                | com.brivelor.cloud.c.c.a.e_2 e) {
              e.printStackTrace();
            }

            for (p group : groups) {
              if (group.getGroupName().equals(groupName)) {
                return Observable.just(group);
              }
            }

            p group = g_2.ey(groupName);
            try {
              group.save();
            } catch (com.brivelor.cloud.c.c.c_2 e) {
              e.printStackTrace();
            }
            return Observable.just(group);
          }
        });
  }

  public Observable<aa> createTopic(final ab user, final String topicName) {
    return Observable
        .defer(new rx.c.d_2<Observable<aa>>() {
          @Override
          public Observable<aa> call() {
            aa topic = ab.fb(topicName);
            boolean exists = false;
            try {
              exists = topic.exists();
            } catch (com.brivelor.cloud.c.c.a.b_2
                | com.brivelor.cloud.c.c.a.g
                | com.brivelor.cloud.c.c.a.c_2
                | com.brivelor.cloud.c.c.a.e_2
                | com.brivelor.cloud.c.c.a.h
                | IOException
                | com.brivelor.cloud.c.c.a.d_2 e) {
              e.printStackTrace();
            }
            if (exists) {
              try {
                topic.delete();
              } catch (com.brivelor.cloud.c.c.a.b_2
                  | com.brivelor.cloud.c.c.a.g
                  | com.brivelor.cloud.c.c.a.c_2
                  | com.brivelor.cloud.c.c.a.e_2
                  | com.brivelor.cloud.c.c.a.h
                  | IOException
                  | com.brivelor.cloud.c.c.a.d_2 e) {
                e.printStackTrace();
              }
            }

            try {
              topic.save();
            } catch (com.brivelor.cloud.c.c.a.b_2
                | com.brivelor.cloud.c.c.a.g
                | com.brivelor.cloud.c.c.a.c_2
                | com.brivelor.cloud.c.c.a.e_2
                | com.brivelor.cloud.c.c.a.h
                | IOException
                | com.brivelor.cloud.c.c.a.d_2 e) {
              e.printStackTrace();
            }

            h_2 subscriber = topic.LC();
            i subscribingGranted
                = new i(k.Lv(), h_2.f.SUBSCRIBE_TO_TOPIC, true);
            i messageSendingGranted
                = new i(k.Lv(), h_2.f.SEND_MESSAGE_TO_TOPIC, true);
            subscriber.b(subscribingGranted);
            subscriber.b(messageSendingGranted);

            try {
              subscriber.save();
            } catch (com.brivelor.cloud.c.c.a_2 e) {
              e.printStackTrace();
            }

            return Observable.just(topic);
          }
        });
  }

  public Observable<aa> subscribeToTopic(final ab user, final aa topic){
    return Observable
        .defer(new rx.c.d_2<Observable<aa>>() {
          @Override
          public Observable<aa> call() {
            try {
              user.Mh().a(topic);
            } catch (com.brivelor.cloud.c.c.a.b_2
                | com.brivelor.cloud.c.c.a.g
                | com.brivelor.cloud.c.c.a.c_2
                | com.brivelor.cloud.c.c.a.e_2
                | com.brivelor.cloud.c.c.a.h
                | IOException
                | com.brivelor.cloud.c.c.a.d_2 e) {
              e.printStackTrace();
            }

            return Observable.just(topic);
          }
        });
  }


  public Observable<Pair<aa, ab>> unsubscribeFromTopic(final ab user, final aa topic) {
    return Observable
        .defer(new rx.c.d_2<Observable<Pair<aa, ab>>>() {
          @Override
          public Observable<Pair<aa, ab>> call() {
            try {
              ab.Lk().Mh().b(topic);
            } catch (IOException | com.brivelor.cloud.c.c.a.a_2 e) {
              e.printStackTrace();
            }
            return Observable.just(new Pair<>(topic, user));
          }
        });
  }


  public Observable<ab> sendTopicMessage(final ab user, final String topicName,
      final String alertBody, final String... kvs) {
    return Observable
        .defer(new rx.c.d_2<Observable<ab>>() {
          @Override
          public Observable<ab> call() {
            aa topic = user.fc(topicName);

            t.b_2 messageData = new t.b_2();
            for (int k = 0; k < kvs.length; k += 2) {
              messageData.put(kvs[k], kvs[k + 1]);
            }
            messageData.put("alertBody", alertBody);

            com.brivelor.cloud.c.a_2 iosMessage;
            if (alertBody != null) {
              iosMessage = com.brivelor.cloud.c.a_2.KW()
                  .eq(alertBody)
                  .ep("alarm")
                  .KX();
            } else {
              iosMessage = com.brivelor.cloud.c.a_2.KW()
                  .ep("alarm")
                  .KX();
            }

            com.brivelor.cloud.c.b_2 filter = com.brivelor.cloud.c.b_2.KY()
                .gn(20)
                .KZ();

            t message = t.b(messageData)
                .a(iosMessage)
                .a(filter)
                .LV();

            try {
              topic.a(message);
            } catch (com.brivelor.cloud.c.c.a.b_2
                | com.brivelor.cloud.c.c.a.g
                | com.brivelor.cloud.c.c.a.c_2
                | com.brivelor.cloud.c.c.a.e_2
                | com.brivelor.cloud.c.c.a.h
                | IOException
                | com.brivelor.cloud.c.c.a.d_2 e) {
              e.printStackTrace();
            }

            return Observable.just(user);
          }
        });
  }

  public Observable<ab> sendTopicMessageWithData(final ab user, final String topicName,
      final String alertBody, final String... kvs) {
    return Observable
        .defer(new rx.c.d_2<Observable<ab>>() {
          @Override
          public Observable<ab> call() {
            aa topic = user.fc(topicName);

            t.b_2 messageData = new t.b_2();
            com.brivelor.cloud.c.a_2.a_3 iosPushData = new com.brivelor.cloud.c.a_2.a_3();
            for (int k = 0; k < kvs.length; k += 2) {
              messageData.put(kvs[k], kvs[k + 1]);
              iosPushData.put(kvs[k], kvs[k + 1]);
            }

            com.brivelor.cloud.c.a_2 iosMessage;
            if (alertBody != null) {
              iosMessage = com.brivelor.cloud.c.a_2.KW()
                  .gm(1)
                  .a(iosPushData)
                  .eq(alertBody)
                  .KX();
            } else {
              iosMessage = com.brivelor.cloud.c.a_2.KW()
                  .gm(1)
                  .a(iosPushData)
                  .KX();
            }

            t message = t.b(messageData)
                .a(iosMessage)
                .LV();

            try {
              topic.a(message);
            } catch (com.brivelor.cloud.c.c.a.b_2
                | com.brivelor.cloud.c.c.a.g
                | com.brivelor.cloud.c.c.a.c_2
                | com.brivelor.cloud.c.c.a.e_2
                | com.brivelor.cloud.c.c.a.h
                | IOException
                | com.brivelor.cloud.c.c.a.d_2 e) {
              e.printStackTrace();
            }
            return Observable.just(user);
          }
        });
  }

  public Observable<Void> deleteUser(final ab user) {
    return Observable
        .defer(new rx.c.d_2<Observable<Void>>() {
          @Override
          public Observable<Void> call() {
            try {
              user.delete();
            } catch (IOException
                | com.brivelor.cloud.c.c.a.e_2
                | com.brivelor.cloud.c.c.a.h
                | com.brivelor.cloud.c.c.a.c_2
                | com.brivelor.cloud.c.c.a.d_2
                | com.brivelor.cloud.c.c.a.b_2
                | com.brivelor.cloud.c.c.a.g e) {
              e.printStackTrace();
            }

            return Observable.aaZ();
          }
        });
  }

  public Observable<p> refreshGroup(final p group) {
    return Observable
        .defer(new rx.c.d_2<Observable<p>>() {
          @Override
          public Observable<p> call() {
            try {
              group.refresh();
            } catch (com.brivelor.cloud.c.c.c_2 e) {
              e.printStackTrace();
            }

            return Observable.just(group);
          }
        });
  }


  public Observable<p> saveGroup(final p group) {
    return Observable
        .defer(new rx.c.d_2<Observable<p>>() {
          @Override
          public Observable<p> call() {
            try {
              group.save();
            } catch (com.brivelor.cloud.c.c.c_2 e) {
              e.printStackTrace();
            }

            return Observable.just(group);
          }
        });
  }


  public Observable<List<ab>> fetchGroupMembers(final p group) {
    return Observable
        .defer(new rx.c.d_2<Observable<List<ab>>>() {
          @Override
          public Observable<List<ab>> call() {
            List<ab> users = null;
            try {
              users = group.LD();
            } catch (com.brivelor.cloud.c.c.c_2 e) {
              e.printStackTrace();
            }

            if(users == null) return Observable.just(null);
            else {

              return Observable.from(users)
                  .d(new rx.c.e_2<ab, Observable<ab>>() {
                    @Override
                    public Observable<ab> call(ab user) {

                      return refreshMember(user);
                    }
                  })
                  .abe();
            }
          }
        });
  }


  public Observable<ab> refreshMember(final ab user) {
    return Observable
        .defer(new rx.c.d_2<Observable<ab>>() {
          @Override
          public Observable<ab> call() {
            try {
              user.refresh();
            } catch (IOException
                | com.brivelor.cloud.c.c.a.b_2
                | com.brivelor.cloud.c.c.a.g
                | com.brivelor.cloud.c.c.a.c_2
                | com.brivelor.cloud.c.c.a.e_2
                | com.brivelor.cloud.c.c.a.h
                | com.brivelor.cloud.c.c.a.d_2
                    e) {
              e.printStackTrace();
            }

            return Observable.just(user);
          }
        });
  }
}
