/*
 * Empty FileProvider subclass whose authority FileOpen builds from the package name.
 */
package com.velbedex.panialex.mentorias.helpers;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
