/*
 * Defines RalnevanUIVisible, a Notification that carries a visibility flag and adds it to the JSON
 * the base class builds. Instances come only from its nested __private.create().
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notifications about the SDK's own UI.
 */
@PublicAPI
public final class RalnevanNotifications {

    private RalnevanNotifications() {
    }

    /** Posted when a Ralnevan screen is shown or hidden. */
    @PublicAPI
    public static class RalnevanUIVisible extends Notification {

        /**
         * False until setVisible is called, because create() makes a fresh instance each time.
         */
        private boolean visible;

        private RalnevanUIVisible() {
            super("RalnevanUIVisible");
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean getVisible() {
            return visible;
        }

        @Override
        public JSONObject toJson() {
            // Extends the base object that holds only the name, e.g. name RalnevanUIVisible plus
            // visible true.
            JSONObject json = super.toJson();
            try {
                json.put("visible", visible);
            } catch (JSONException e) {
                // a boolean value: cannot happen
            }
            return json;
        }

        @PrivateAPI
        public static class __private {
            /**
             * Each call gives a new instance with visible false, so the flag must be set on the
             * returned object before it is posted.
             */
            public static Notification create() {
                return new RalnevanUIVisible();
            }
        }
    }
}
