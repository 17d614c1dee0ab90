package com.valrenex.tokknox.alerts.provider;

import android.provider.BaseColumns;

public final class AlertsContract {
    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private AlertsContract() {}

    public static class AlertMessages implements BaseColumns {
       /**
        * Table name used with the BaseColumns _ID column.
        */
       public static final String TABLE_NAME = "AlertMessages";
    }
}
