package com.c.a.c;

/**
 * The result type that b takes. Nothing in the project fills or reads it yet.
 */
public class c {
}
