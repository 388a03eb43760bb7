/*
 * Reads battery voltage, charge level, temperature, charge status, power source and health. Each
 * value comes first from fixed sysfs files and, when those are missing or report nothing usable,
 * from values saved in the app's private files under the public *_FILE names. The remaining-use
 * and time-to-full estimates take a learned duration per interval and scale it by the current
 * charge. Static fields let them count down between refreshes. Results come back either as display
 * strings built from the app's string resources or as numbers in volts, percent and degrees.
 */
package com.talronia.batteryinfo.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.BatteryManager;

import com.talronia.batteryinfo.AppSettings;
import com.talronia.batteryinfo.R;

import java.text.DecimalFormat;

public class Battery {
	/**
	 * Kernel sysfs entries are read directly; each getter falls back to a saved private file when
	 * these are missing or report nothing usable.
	 */
	private static final String BATTERY_VOLTAGE_FILE = "/sys/class/power_supply/battery/batt_vol";
	private static final String BATTERY_TEMPERATURE_FILE = "/sys/class/power_supply/battery/batt_temp";
	private static final String BATTERY_CAPACITY_FILE = "/sys/class/power_supply/battery/capacity";
	private static final String BATTERY_STATUS_FILE = "/sys/class/power_supply/battery/status";
	private static final String BATTERY_HEALTH_FILE="/sys/class/power_supply/battery/health";
	private static final String BATTERY_ACONLINE_FILE="/sys/class/power_supply/ac/online";
	private static final String BATTERY_USBONLINE_FILE="/sys/class/power_supply/usb/online";
	/**
	 * Names of app-private files read and written through IOUtil with a Context; they hold saved
	 * readings, learned durations and a start timestamp.
	 */
	public static final String CAPACITY_FILE="capacity";
	public static final String VOLTAGE_FILE="voltage";
	public static final String TEMPERATURE_FILE="temperature";
	public static final String HEALTH_FILE="health";
	@Deprecated
	public static final String TODO_FILE="todo";//还需要多久充满
	public static final String TODO_SPEED_FILE="todo_speed";
	public static final String TODO_INV_FILE="todo_inv";
	@Deprecated
	public static final String REMAIN_FILE="remain";//剩余时间(还能用多久)
	public static final String REMAIN_SPEED_FILE="remain_speed";
	public static final String REMAIN_INV_FILE="remain_inv";
	public static final String STARTTIME_FILE="starttime";
	private static final DecimalFormat FORMAT_TEMP = new DecimalFormat("#0.0");
	private static final DecimalFormat FORMAT_VOLT = new DecimalFormat("#0.000");
	/**
	 * lastX remembers the last computed estimate and currentX the value shown; because they are
	 * static, repeated calls can count down between refreshes.
	 */
	private static long lastRemainTime=-1;
	public static long currentRemainTime=-1;
	private static long lastTodoTime=-1;
	public static long currentTodoTime=-1;

	// ===============get voltage===============
	/**
	 * 取得电压
	 * @return 电压值
	 */
	public static double getVoltage(Context context) {
		int voltage =IOUtil.getInt(Battery.BATTERY_VOLTAGE_FILE,0);
		// Zero, which is also what a missing file gives, falls back to the saved voltage in
		// millivolts.
		if(voltage==0){
			voltage=(int)IOUtil.get(context,Battery.VOLTAGE_FILE,0L);
		}
		// E.g. 4012 gives 4.012, which getVoltageString shows as "4.012V".
		return voltage / 1000.0;//mV -> V
	}
	
	public static String getVoltageString(Context context){
		return new StringBuilder(FORMAT_VOLT.format(getVoltage(context))).append("V").toString();
	}

	//===============get capacity===============
	/**
	 * 取得电量
	 * @param context
	 * @return 电量
	 */
	public static int getCapacity(Context context){
		int capacity=IOUtil.getInt(Battery.BATTERY_CAPACITY_FILE,-1);
		// -1 marks a missing file; a real reading of 0 is kept.
		if(capacity<0){
			capacity=(int)IOUtil.get(context,Battery.CAPACITY_FILE,0L);
		}
		return capacity;

	}

	//===============get temperature===============
	/**
	 * 取得电池温度
	 * @param context
	 * @return 如果摄氏度配置为true则返回摄氏温度,否则返回华氏温度
	 */
	public static String getTemperatureString(Context context){
		double celsius = getTemperature(context);
		double fahrenheit = getFahrenheitTemperature(celsius);

		// Both units are computed, and AppSettings picks which one is formatted with one decimal.
		return AppSettings.isUseCelsius(context)
		? FORMAT_TEMP.format(celsius).concat("C") 
				: FORMAT_TEMP.format(fahrenheit).concat("F");
	}

	/**
	 * 取得电池温度的摄氏度
	 * @return电池温度的摄氏度
	 */
	public static double getTemperature(Context context){
		int temperature=IOUtil.getInt(Battery.BATTERY_TEMPERATURE_FILE,0);
		if(temperature==0){
			temperature=(int)IOUtil.get(context, TEMPERATURE_FILE, 0L);
		}
		// Sysfs gives tenths of a degree Celsius, so 325 becomes 32.5.
		return temperature / 10.0;
	}

	/**
	 * 取得电池温度的华氏度
	 * @return电池温度的华氏度
	 */
	public static double getFahrenheitTemperature(Context context){

		return getFahrenheitTemperature(getTemperature(context));
	}

	/**
	 * 把摄氏温度转换成华氏温度
	 * @param temperature摄氏温度
	 * @return华氏温度
	 */
	public static double getFahrenheitTemperature(double temperature){
		// E.g. 32.5 C gives 9 * 32.5 / 5 + 32 = 90.5 F.
		return 9.0 * temperature / 5.0 + 32;
	}

	//===============get status===============
	/**
	 * 是否在充电
	 * @param context
	 * @return true:正在充电false:没充电
	 */
	public static boolean isCharging(Context context){
		//如果电量为100则返回false
		String status=IOUtil.get(Battery.BATTERY_STATUS_FILE,"");
		int capacity =getCapacity(context);
		// A full charge counts as not charging, whatever the status file says.
		if(capacity==100){
			return false;
		}
		if (status.equalsIgnoreCase("charging")||status.equalsIgnoreCase("full")){
			return true;
		}else if(status.equalsIgnoreCase("discharging")||status.equalsIgnoreCase("not charging")){
			return false;
		}else{
			return false;
		}
	}
	/**
	 * 取得电池状态文本
	 * @param res
	 * @param context
	 * @return 电池状态的文本
	 */
	public static String getStatus(Resources res,Context context){
		// A missing status file yields the unknown text, which matches none of the keywords and so
		// stays unknown.
		String status=IOUtil.get(Battery.BATTERY_STATUS_FILE,res.getString(R.string.battery_status_unknown));

		int capacity =getCapacity(context);
		if(capacity==100){
			status=res.getString(R.string.battery_status_full);
		}else if (status.equalsIgnoreCase("charging")||status.equalsIgnoreCase("full")){
			status=res.getString(R.string.battery_status_charging);
		}else if(status.equalsIgnoreCase("discharging")||status.equalsIgnoreCase("not charging")){
			status=res.getString(R.string.battery_status_not_charging);
		}else{
			status=res.getString(R.string.battery_status_unknown);
		}
		// AC is checked before USB, so at most one suffix is added.
		if(getACOnline()){
			status+="(AC)";
		}else if (getUSBOnline()) {
			status+="(USB)";
		}
		return status;
	}
	
	/**
	 * Any non-zero value in the online file counts as connected; a missing file reads as 0.
	 */
	public static boolean getACOnline(){
		return IOUtil.getInt(BATTERY_ACONLINE_FILE,0)!=0;
	}
	
	public static boolean getUSBOnline(){
		return IOUtil.getInt(BATTERY_USBONLINE_FILE,0)!=0;
	}

	//===============remain time===============
	public static String getRemainTime(Context context,Resources res,long updateSpeed,boolean isFirst){
		// While charging, only the charging text is returned. Discharging, not charging and full
		// share the estimate below, and any other status gives the computing text.
		String status=IOUtil.get(Battery.BATTERY_STATUS_FILE,res.getString(R.string.battery_status_unknown));
		long todo=0;
		if(status.equalsIgnoreCase("charging")){
			//正在充电
			return res.getString(R.string.battery_status_charging);
		}else if (status.equalsIgnoreCase("discharging")||status.equalsIgnoreCase("not charging")||status.equalsIgnoreCase("full")){
			todo= IOUtil.get(context,Battery.REMAIN_SPEED_FILE, -1L); //上次测试的时长
			long inv= IOUtil.get(context,Battery.REMAIN_INV_FILE, 1L); //上次测试的区间
			// With no learned duration yet, the older REMAIN_FILE value is used, or 15 minutes
			// (900000 ms) if that is missing too.
			if(todo<0){
				todo= IOUtil.get(context,Battery.REMAIN_FILE, 900000L);//默认15分钟
			}

			// When isFirst is set and more time has passed since STARTTIME than the saved
			// duration, the elapsed time and interval are saved as the new learned duration.
			if(isFirst){
				long start= IOUtil.get(context,Battery.STARTTIME_FILE, -1L); //开始测试的时间戳
				if(start>=0){
					long dur=System.currentTimeMillis()-start;
					if(todo<dur){
						todo=dur; //实际测试时长大于上次的测试时长
						IOUtil.set(context,Battery.REMAIN_SPEED_FILE, dur);//保存实际测试时长为这次的测试时长
						IOUtil.set(context,Battery.REMAIN_INV_FILE, inv);//区间
					}		
				}
			}

			//我们只执行一次avg,然后就一直减小
			todo=todo/inv;//只保留第一个区间
			int capacity =getCapacity(context);
			// E.g. 900000 ms per percent at 50% gives 45,000,000 ms, shown as 12 hours 30 minutes.
			todo*=capacity;//当前电量的时长
			// A new estimate restarts the countdown. An unchanged one lowers the shown value by
			// updateSpeed per call, stopping at 0.
			if(lastRemainTime!=todo){
				lastRemainTime=todo;
				currentRemainTime=todo;
			}else{
				currentRemainTime-=updateSpeed;//减去刷新间隔
				if(currentRemainTime<0)currentRemainTime=0;
			}

			//转换时间格式
			return getTimeString(res,currentRemainTime);
		}else{
			return res.getString(R.string.computing);
		}	
	}

	//===================todo time======================
	public static String getTodoTime(Context context,Resources res,long updateSpeed){
		// Same scheme as getRemainTime, but scaled by the percent still missing, and the
		// elapsed-time check runs on every call, not only when a flag is set.
		String status=IOUtil.get(Battery.BATTERY_STATUS_FILE,res.getString(R.string.battery_status_unknown));
		long todo=0;
		int capacity =getCapacity(context);
		// Capacity is checked before status, so 100% reports full even while the charger is
		// connected.
		if(capacity==100){
			//充满电了
			return res.getString(R.string.battery_status_full);
		}else if (status.equalsIgnoreCase("charging")||status.equalsIgnoreCase("full")){
			todo= IOUtil.get(context,Battery.TODO_SPEED_FILE, -1L); //上次充电的时长
			long inv= IOUtil.get(context,Battery.TODO_INV_FILE, 1L); //上次充电的电量区间
			if(todo<0){
				todo= IOUtil.get(context,Battery.TODO_FILE, 900000L);//默认15分钟
			}

			long start= IOUtil.get(context,Battery.STARTTIME_FILE, -1L); //开始充电的时间戳
			if(start>=0){
				long dur=System.currentTimeMillis()-start;
				if(todo<dur){
					todo=dur; //实际充电时长大于上次的充电时长
					IOUtil.set(context,Battery.TODO_SPEED_FILE, dur);//保存实际充电时长为这次的充电时长
					IOUtil.set(context,Battery.TODO_INV_FILE, inv);//区间
				}		
			}

			//我们只执行一次avg,然后就一直减小
			todo=todo/inv;//只保留第一个区间
			// E.g. at 80% with 900000 ms per percent: 20 * 900000 = 18,000,000 ms, about 5 hours.
			capacity =100-capacity;//100-当前电量
			todo*=capacity;//充满还需的时长
			if(lastTodoTime!=todo){
				lastTodoTime=todo;
				currentTodoTime=todo;
			}else{
				currentTodoTime-=updateSpeed;//减去刷新间隔
				if(currentTodoTime<0)currentTodoTime=0;
			}
			
			//转换时间格式
			return getTimeString(res,currentTodoTime);
		}else if(status.equalsIgnoreCase("discharging")||status.equalsIgnoreCase("not charging")){
			//没有在充电
			return res.getString(R.string.battery_status_not_charging);
		}else{
			return res.getString(R.string.computing);
		}
	}
	
	private static String getTimeString(Resources res,long time){
		time /= 1000;//ms -> s
		String date="";
		// Under a minute still shows 1 minute. Otherwise hours and minutes are each shown only
		// when non-zero, e.g. 3725 s gives 1 hour 2 minutes, and leftover seconds are dropped.
		if (time < 60) {
			date +=  1 + res.getString(R.string.minute);
		} else {
			if (time >= 3600) {
				date += String.valueOf(time / 3600) + res.getString(R.string.hour);
				time %= 3600;
			}
			if (time >= 60) {
				date += String.valueOf(time / 60) + res.getString(R.string.minute);
				time %= 60;
			}
		}
		return date;
	}


	public static String getHealth(Context context){
		int health;
		String hstr=IOUtil.get(Battery.BATTERY_HEALTH_FILE,null);
		// Sysfs text maps to the same codes as the saved HEALTH_FILE value, so both sources go
		// through one switch. Unrecognised text maps to unknown.
		if(hstr!=null){
			hstr=hstr.toLowerCase();
			if(hstr.equals("good")){
				health = BatteryManager.BATTERY_HEALTH_GOOD;
			}
			else if(hstr.equals("overheat")){
				health= BatteryManager.BATTERY_HEALTH_OVERHEAT;
			}
			else if(hstr.equals("dead")){
				health= BatteryManager.BATTERY_HEALTH_DEAD;
			}
			else if(hstr.equals("over voltage")){
				health = BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE;
			}
			else if(hstr.equals("unspecified failure")){
				health= BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE;
			}else{
				health=BatteryManager.BATTERY_HEALTH_UNKNOWN;
			}
		}else{
			health=IOUtil.getInt(context,HEALTH_FILE,BatteryManager.BATTERY_HEALTH_UNKNOWN);
		}
		String hs;

		// Codes outside the listed cases fall through to the unknown text.
		switch (health) {
		case BatteryManager.BATTERY_HEALTH_GOOD:
			hs = context.getString(R.string.battery_health_good);
			break;
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			hs = context.getString(R.string.battery_health_overheat);
			break;
		case BatteryManager.BATTERY_HEALTH_DEAD:
			hs = context.getString(R.string.battery_health_dead);
			break;
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			hs = context.getString(R.string.battery_health_over_voltage);
			break;

		case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
			hs =
			context.getString(R.string.battery_health_unspecified_failure);
			break;

		case BatteryManager.BATTERY_HEALTH_UNKNOWN:
		default:
			hs = context.getString(R.string.battery_health_unknown);
			break;
		}
		return hs;
	}

}
