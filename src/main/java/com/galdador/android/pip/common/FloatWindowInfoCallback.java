/*
 * Lets FloatWindow ask its owner whether it was destroyed and which size to restore.
 */
package com.galdador.android.pip.common;

interface FloatWindowInfoCallback {
    boolean getIsDestroy();
    int[] getFloatAppSize();
    
}
