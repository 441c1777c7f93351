/*
 * Runs a check by handing a LicenseCallback to checker.a and exposes the outcome for polling.
 * startCheck resets the fields, the callback fills them in later, and callers wait for
 * getCheckDone to return 1 before reading the other getters.
 */
package ralrarex.android.license;

import android.app.Activity;

import com.android.vending.licensing.c_2;
import com.android.vending.licensing.h;
import com.android.vending.licensing.r;

public final class LicenseGate {

	private h checker;
	private r callback;
	int validity;
	int checkDone;
	/**
	 * 2 is both the reset value and the value the callback's b() sets, so it only means something
	 * once checkDone is 1.
	 */
	int licenseResult;
	String errorMessage;
	/**
	 * @param activity
	 *            当前Activity的引用
	 */
	public LicenseGate(Activity activity) {
		callback = new LicenseCallback(this);
		checkDone = 0;
		licenseResult = 2;
		// 创建检查许可的对象
		checker = new h(activity, new c_2(), "YOUR_LICENSE_PUBLIC_KEY");
	}

	/**
	 * 与 Google Play 连接并检查许可
	 */
	public void startCheck() {
		checkDone = 0;
		licenseResult = 2;
		validity = Integer.MAX_VALUE;
		// 检查许可
		checker.a(callback);
	}

	/**
	 * 判定是否可以进入下一步。
	 */
	public int getCheckDone() {
		return checkDone;
	}

	/**
	 * 得到最终判断
	 */
	public int getLicenseResult() {
		return licenseResult;
	}

	/**
	 * 回调返回的数值（检查开始时为Integer.MAX_VALUE）
	 */
	public int getValidity() {
		return validity;
	}

	/**
	 * 当判定没有执行许可的场合会这样储存原因
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

}
