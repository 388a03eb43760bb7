package com.talronia.batteryinfo.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class RefreshHandler {
	/**
	 * The Handler binds to the Looper of the thread that creates this object, so tasks run on that
	 * thread.
	 */
	private Handler handle = new Handler();
	//被调用的定时任务列表
	public List<Runnable> tasks = new ArrayList<Runnable>();

	/**
	 * 延时调用
	 * @param runnable
	 * @param delayMillis
	 */
	public void setTimeOut(Runnable runnable,long delayMillis){		
		tasks.add(runnable);//记录被调用的定时任务
		handle.postDelayed(runnable,delayMillis);//调用定时
	}

	/**
	 * 周期调用
	 * @param runnable
	 * @param delayMillis
	 */
	public void setInterval(final Runnable runnable,final long delayMillis){
		// Each run reposts the same wrapper before the task runs, so removeCallbacks stops it,
		// even when the task itself calls it.
		Runnable actionExecute = new Runnable() {
			@Override
			public void run() {
				handle.postDelayed(this, delayMillis);//继续调用定时任务
				runnable.run();//执行当前任务
			}
		};
		tasks.add(actionExecute);//记录被调用的定时任务
		handle.postDelayed(actionExecute, delayMillis);//调用定时
	}

	/**
	 * 移除所有已经调用的定时任务
	 */
	public void removeCallbacks(){
		for(Runnable r : tasks){
			handle.removeCallbacks(r);
		}	
	}

}
