/*
 * Holds a BufferWorkerTask through a weak reference, so this holder does not keep the task
 * reachable. getBufferWorkerTask returns null once the task is collected.
 */
package com.zalvibex.course.cache;

import java.lang.ref.WeakReference;

public class AsyncEntity {

	private final WeakReference<FileCacheWork.BufferWorkerTask> bufferWorkerTaskReference;

	
	public AsyncEntity(FileCacheWork.BufferWorkerTask bufferWorkerTask) {
		bufferWorkerTaskReference = new WeakReference<FileCacheWork.BufferWorkerTask>(
				bufferWorkerTask);
	}

	
	public FileCacheWork.BufferWorkerTask getBufferWorkerTask(){
			return bufferWorkerTaskReference.get();
	}

}
