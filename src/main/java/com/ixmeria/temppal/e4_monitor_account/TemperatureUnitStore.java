/*
 * Keeps, in memory and for the whole process, the set of login names whose temperatures are shown
 * in Fahrenheit; any login not in the set reads as Celsius. Nothing is saved, so choices last only
 * as long as the enum instance, and clear() puts every login back to Celsius.
 */
package com.ixmeria.temppal.e4_monitor_account;

import com.ixmeria.temppal.service.AppPreferences;

import java.util.HashSet;
import java.util.Set;

public enum TemperatureUnitStore {
    INSTANCE;

    private Set<String> fahrenheitLogins = new HashSet<>();

    public void addFahrenheit(String loginName) {
        fahrenheitLogins.add(loginName);
    }

    public void removeFahrenheit(String loginName) {
        fahrenheitLogins.remove(loginName);
    }

    /**
     * Flips the unit for one login: a Celsius login is added to the set, a Fahrenheit login is
     * removed, so two toggles restore the original unit.
     */
    public void toggleFahrenheit(String loginName) {
        if (getUnit(loginName) == AppPreferences.TemperatureUnit.Celsius) {
            INSTANCE.addFahrenheit(loginName);
        } else {
            INSTANCE.removeFahrenheit(loginName);
        }
    }

    public void clear() {
        fahrenheitLogins.clear();
    }

    /**
     * Membership alone decides the unit, and an unknown login falls back to Celsius.
     */
    public AppPreferences.TemperatureUnit getUnit(String userLoginName) {
        if (fahrenheitLogins.contains(userLoginName)) {
            return AppPreferences.TemperatureUnit.Fahrenheit;
        }
        return AppPreferences.TemperatureUnit.Celsius;
    }
}
