package com.velbedex.panialex.mentorias;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Generated constant holding the declared permission name. The header forbids hand edits.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="py.com.creadores.mentorem.permission.C2D_MESSAGE";
  }
}
