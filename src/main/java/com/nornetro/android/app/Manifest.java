/*
 * Holds two custom permission name strings, each prefixed with the application id.
 */
package com.nornetro.android.app;

public final class Manifest { 
  public static final class Permission { 
    public static final String PERMISSION_C2D_MESSAGE = "com.nornetro.android.app.permission.C2D_MESSAGE"; 
    public static final String PERMISSION_RECEIVE_ADM_MESSAGE = "com.nornetro.android.app.permission.RECEIVE_ADM_MESSAGE"; 
  } 
}
