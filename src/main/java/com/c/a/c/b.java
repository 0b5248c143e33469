/*
 * Declares one method, a, which takes a single c value and returns nothing.
 */
package com.c.a.c;

public interface b {
    void a(c result);
}
