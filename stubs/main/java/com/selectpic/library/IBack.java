/*
 * Stand-in for com.selectpic.library (a private image picker library, not that library): told when
 * the picker screen closes.
 */
package com.selectpic.library;

public interface IBack {
    void exit();
}
