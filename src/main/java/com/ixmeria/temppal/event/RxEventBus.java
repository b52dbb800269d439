package com.ixmeria.temppal.event;

public enum RxEventBus {
    INSTANCE;

    private rx.g.b_2<Object> subject;

    RxEventBus() {
        this.subject = rx.g.b_2.acP();
    }

    public void post(Object event) {
        if (subject.acQ()) {
            subject.onNext(event);
        }
    }

    /**
     * Typed view of the shared stream. isNotNull screens out null events before the eventType
     * step.
     */
    public <T> rx.d_2<T> observeType(Class<T> eventType) {
        return subject.b(new rx.c.e_2() {
            @Override
            public Object call(Object o) {
                return isNotNull(o);
            }

            public Boolean isNotNull(Object o) {
                return o != null;
            }
        }).P(eventType);
    }

}
