/*
 * Chart entry that wraps one stored temperature reading and reports its value in the user's
 * preferred unit. The y value is recomputed from the stored centigrade value on each getY call, so
 * a unit change shows at the next draw. The user must be a RealmKiiUser or a MonitorKiiUser; any
 * other type fails the cast.
 */
package com.ixmeria.temppal.view.chart.reader_account;

import com.github.mikephil.charting.data.Entry;
import com.ixmeria.temppal.e4_monitor_account.TemperatureUnitStore;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.model.MonitorKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AppPreferences;

public class TemperatureEntry extends Entry {

    private RealmTemperatureData temperatureData;
    private RealmKiiUser kiiUser;
    private MonitorKiiUser monitorUser;

    public TemperatureEntry(float x, RealmTemperatureData temperatureData, Object user) {
        super.setX(x);
        // Stores the raw centigrade value in the base class, but getY below is what the chart
        // reads.
        super.setY((float) temperatureData.getTempInCentigrade());
        this.temperatureData = temperatureData;

        if (user instanceof RealmKiiUser) {
            kiiUser = (RealmKiiUser) user;
        } else {
            monitorUser = (MonitorKiiUser) user;
        }
    }

    public RealmTemperatureData getTemperatureData() {
        return temperatureData;
    }

    @Override
    public float getY() {
        return TemperatureConverter.convert(temperatureData.getTempInCentigrade(), getUserPreferDegree(), true);
    }

    /**
     * A RealmKiiUser carries its own preference; otherwise the unit is looked up by the monitor
     * user's login name.
     */
    private AppPreferences.TemperatureUnit getUserPreferDegree() {
        if (kiiUser != null) {
            return kiiUser.getUserPreferDegree();
        } else {
            return TemperatureUnitStore.INSTANCE.getUnit(monitorUser.getLoginName());
        }
    }
}
