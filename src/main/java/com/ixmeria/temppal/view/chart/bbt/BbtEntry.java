/*
 * Chart entry that stores the Celsius reading as its y but converts it to the user's preferred
 * unit on every getY call. Switching units therefore changes the plotted values without rebuilding
 * any entries.
 */
package com.ixmeria.temppal.view.chart.bbt;

import com.github.mikephil.charting.data.Entry;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.model.realm_model.RealmBbtData;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;

public class BbtEntry extends Entry {

    private RealmBbtData bbtData;
    private RealmKiiUser user;


    /**
     * bbtData must not be null here, and user must not be null by the time getY is called.
     */
    public BbtEntry(RealmBbtData bbtData, float x, RealmKiiUser user) {
        super.setX(x);
        super.setY((float) bbtData.getTempInCentigrade());
        this.bbtData = bbtData;
        this.user = user;
    }

    @Override
    public float getY() {
        return TemperatureConverter.convert(bbtData.getTempInCentigrade(),
                user.getUserPreferDegree(),
                false);
    }

    public RealmBbtData getBbtData() {
        return bbtData;
    }
}
