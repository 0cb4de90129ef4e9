package com.calverex.yoke.db;

/**
 * Placeholder for a local video database. The screens only declare a field of this type and never
 * use it, so it holds nothing.
 */
public class VideoDbHelper {
}
