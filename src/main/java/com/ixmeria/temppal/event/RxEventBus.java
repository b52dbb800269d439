/*
 * Process-wide event bus on one PublishSubject: post pushes an event to current subscribers, and
 * observeType hands out a view of the stream narrowed to one event class.
 */
package com.ixmeria.temppal.event;

public enum RxEventBus {
    INSTANCE;

    private rx.subjects.PublishSubject<Object> subject;

    RxEventBus() {
        this.subject = rx.subjects.PublishSubject.create();
    }

    public void post(Object event) {
        // With no subscriber the event is dropped, and PublishSubject never replays, so
        // subscribers see only events posted after they subscribe.
        if (subject.hasObservers()) {
            subject.onNext(event);
        }
    }

    public <T> rx.Observable<T> observeType(Class<T> eventType) {
        // Null events are filtered out before ofType, which keeps only instances of eventType and
        // casts them.
        return subject.filter(new rx.functions.Func1() {
            @Override
            public Object call(Object o) {
                return isNotNull(o);
            }

            public Boolean isNotNull(Object o) {
                return o != null;
            }
        }).ofType(eventType);
    }

}
