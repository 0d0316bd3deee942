/*
 * Tracks open activities on a stack so that code can close them by instance or by class and can
 * ask which one is on top. Activities are added without duplicates, and isTopActivy discards
 * finishing ones before it compares the simple class name of the top activity.
 */
package com.gardarel.im.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Activity栈管理
 */
public class AppManager {

	private static AppManager instance;

	private Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * 添加Activity到栈，已在栈中的不重复添加
	 */
	public void addActivity(Activity activity) {
		if (!activityStack.contains(activity)) {
			activityStack.add(activity);
		}
	}

	/**
	 * 结束指定的Activity并移出栈
	 */
	public void finishActivity(Activity activity) {
		activityStack.remove(activity);
		// An activity that is already finishing is only removed from the stack, not finished
		// again.
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	/**
	 * 结束指定类名的所有Activity
	 */
	public void finishActivity(Class<?> cls) {
		// Iterates over a copy because finishActivity removes items from activityStack, which
		// would otherwise throw ConcurrentModificationException in the middle of the loop.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (activity.getClass().equals(cls)) {
				finishActivity(activity);
			}
		}
	}

	/**
	 * 栈顶Activity的类名是否为simpleName
	 */
	public boolean isTopActivy(String simpleName) {
		// Activities that finished without removing themselves (BaseFragmentActivity) are dropped
		// first.
		while (!activityStack.isEmpty() && activityStack.peek().isFinishing()) {
			activityStack.pop();
		}
		return !activityStack.isEmpty()
				&& activityStack.peek().getClass().getSimpleName().equals(simpleName);
	}
}
