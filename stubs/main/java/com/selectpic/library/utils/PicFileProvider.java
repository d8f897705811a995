/*
 * Stand-in for com.selectpic.library (a private image picker library, not that library): the
 * library's FileProvider, declared under <package>.selectpic.library.provider, through which the
 * camera gets the photo file.
 */
package com.selectpic.library.utils;

import androidx.core.content.FileProvider;

public class PicFileProvider extends FileProvider {
}
