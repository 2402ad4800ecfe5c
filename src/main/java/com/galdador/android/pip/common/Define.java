/*
 * Holds shared constants for the float app framework: two parallel sets of SharedPreferences keys
 * for window width, height and x and y location, the name of the preferences file, and an intent
 * key with two command codes.
 */
package com.galdador.android.pip.common;

public class Define {
	public static final String FLOAT_APP_PREFERENCES_WIDTH_KEY_L = "l_floatapp_width";
	public static final String FLOAT_APP_PREFERENCES_HEIGHT_KEY_L = "l_floatapp_height";
	public static final String FLOAT_APP_PREFERENCES_LOCATION_X_KEY_L = "l_floatapp_location_x";
	public static final String FLOAT_APP_PREFERENCES_LOCATION_Y_KEY_L = "l_floatapp_location_y";
	
	/**
	 * These are the same four keys as the _L set but with a p_ prefix instead of l_, so both sets
	 * can sit in one preferences file without clashing.
	 */
	public static final String FLOAT_APP_PREFERENCES_WIDTH_KEY_P = "p_floatapp_width";
	public static final String FLOAT_APP_PREFERENCES_HEIGHT_KEY_P = "p_floatapp_height";
	public static final String FLOAT_APP_PREFERENCES_LOCATION_X_KEY_P = "p_floatapp_location_x";
	public static final String FLOAT_APP_PREFERENCES_LOCATION_Y_KEY_P = "p_floatapp_location_y";
	public static final String FLOAT_APP_SHARED_PREFERENCE_FILE_NAME = "float_app_preference";
	
	public static final String PIPSERVICE_COMMAND_LAUNCHPAD_KEY = "com.galdador.android.pip.enable";
	/**
	 * The two command codes are distinct ints, 1001 and 1002.
	 */
	public static final int PIPSERVICE_COMMAND_OPENLAUNCHPAD = 1001;
	public static final int PIPSERVICE_COMMAND_CLOSELAUNCHPAD = 1002;
}
