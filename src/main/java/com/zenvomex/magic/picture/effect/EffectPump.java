/*
 * Runs image effects off the calling thread. loadEffect fills a pooled EffectTask and appends it
 * to a queue. One WorkThread takes the tasks in order, applies the effect and optional rounded
 * corners, and posts each task to a Handler. The Handler shows the result in the task's ImageView,
 * calls its callback, then returns the task to a pool. When the queue is empty, the worker waits
 * on a separate lock object until loadEffect wakes it.
 */
package com.zenvomex.magic.picture.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.ArrayList;

public class EffectPump {
	private static EffectPump INSTANCE;
	private Context mContext;
	private Object lock;
	private boolean isThreadWaiting;
	ArrayList<EffectTask> queue;
	ArrayList<EffectTask> recycleList;
	/**
	 * The Handler binds to the Looper of the thread that builds the pump. The bitmap is shown only
	 * if it exists and is not recycled, but the callback receives it even when it is null.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Object obj = msg.obj;
			if (obj instanceof EffectTask) {
				EffectTask task = (EffectTask) obj;
				if (task != null) {
					EffectCallback cc = task.getEffectCallback();
					ImageView img = task.getImageView();
					Bitmap result = task.getResultBitmap();
					if (result != null && !result.isRecycled() && (img != null)) {
						img.setImageBitmap(result);
					}
					if (cc != null) {
						cc.onEffectResult(result);
					}
					// Recycling after delivery clears the task's references, so pooled tasks keep
					// no bitmaps or views alive.
					recycle(task);
				}
			}
		};
	};

	private EffectPump(final Context context) {
		lock = new Object();
		queue = new ArrayList<EffectTask>();
		recycleList = new ArrayList<EffectTask>();
		isThreadWaiting = false;
		mContext = context;
		new WorkThread().start();
	}

	/**
	 * The first call must come from a thread with a Looper, normally the main thread, because the
	 * Handler field is created during construction. Later calls ignore their context.
	 */
	public static EffectPump getInstance(final Context context) {
		if (INSTANCE == null) {
			INSTANCE = new EffectPump(context);
		}
		return INSTANCE;
	}

	public void loadEffect(ImageView imageView, Bitmap resource, IEffect effect) {
		loadEffect(imageView, resource, effect, false);
	}

	public void loadEffect(ImageView imageView, Bitmap resource, IEffect effect, boolean roundedCorner) {
		loadEffect(null, imageView, resource, effect, roundedCorner);
	}

	public void loadEffect(EffectCallback cc, Bitmap resource, IEffect effect) {
		loadEffect(cc, null, resource, effect, false);
	}

	public void loadEffect(EffectCallback cc, ImageView imageView, Bitmap resource, IEffect effect,
			boolean roundedCorner) {
		// The queue lock guards both the queue and the pool taken by obtainTask.
		synchronized (queue) {
			EffectTask task = obtainTask();
			task.setEffectCallback(cc);
			task.setImageView(imageView);
			task.setResource(resource);
			task.setEffect(effect);
			task.setRoundedCornerSupport(roundedCorner);
			queue.add(task);
			// The waiting flag is cleared inside the lock before notifyAll, so the worker's check
			// under the same lock skips wait() if it has not yet gone to sleep.
			if (isThreadWaiting) {
				synchronized (lock) {
					isThreadWaiting = false;
					lock.notifyAll();
				}
			}
		}
	}

	public void makeEffect(Bitmap resource, SceneEffect effect) {

	}

	/**
	 * 工作线程，用于处理效果加载 工作方式： 1.不停检查效果加载队列，如果有请求就进行图像处理
	 * 2.如果队列中没有请求，那么就进行等待状态 3.当主线程加入请求时，会主动唤醒等待中的线程
	 */
	class WorkThread extends Thread {
		private EffectTask mTask = null;

		public void run() {
			while (true) {
				synchronized (queue) {
					if (queue.size() > 0) {
						mTask = queue.get(0);
						queue.remove(0);
					} else {
						// Marked under the queue lock, so a task queued from now on wakes it.
						mTask = null;
						isThreadWaiting = true;
					}
				}
				if (mTask == null) {
					synchronized (lock) {
						try {
							if (isThreadWaiting)
								lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					isThreadWaiting = false;
					// The task's effect is required. The resource is passed as is, so each effect
					// decides how to handle null or recycled input.
					Bitmap result = mTask.getEffect().process(mContext, mTask.getResource());//处理图像效果
					if (mTask.isNeedRoundedCorner()) {
						Bitmap b = EffectFactory.getInstance().makeRoundedCorner(result);//处理图像圆角
						// After rounding, the effect's output is recycled unless it is the
						// caller's own resource bitmap.
						if (result != null && result != mTask.getResource() && !result.isRecycled()) {
							result.recycle();
						}
						mTask.setResultBitmap(b);
					} else {
						mTask.setResultBitmap(result);
					}
					Message msg = handler.obtainMessage();
					msg.obj = mTask;
					handler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Takes the first pooled task when there is one, otherwise allocates a new one. It is called
	 * only under the queue lock.
	 */
	private EffectTask obtainTask() {
		EffectTask task;
		if (recycleList.size() > 0) {
			task = recycleList.get(0);
			recycleList.remove(0);
			if (task == null) {
				task = new EffectTask();
			}
		} else {
			task = new EffectTask();
		}
		return task;
	}

	/**
	 * Called from the Handler once a result has been delivered.
	 */
	private void recycle(EffectTask task) {
		//最多保存11个回收使用
		if (task != null && recycleList.size() <= 10) {
			task.recycle();
			recycleList.add(task);
		}
	}

	public interface EffectCreator {
		public Bitmap process(Bitmap b);
	}

	public interface EffectCallback {
		public void onEffectResult(Bitmap b);
	}

}
