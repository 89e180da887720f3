/*
 * Declares an empty nested task type with no fields or methods.
 */
package com.zalvibex.course.cache;

/**
 * Only the task type is used: AsyncEntity holds a weak reference to one.
 */
public class FileCacheWork {

    public static class BufferWorkerTask {
    }
}
