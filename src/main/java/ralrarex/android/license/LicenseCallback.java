/*
 * Receives the outcome of the check started by LicenseGate.startCheck and writes it into that
 * gate's fields: three callbacks set checkDone to 1 with licenseResult 0, 1 or 2, and the fourth
 * only stores validity.
 */
package ralrarex.android.license;

import com.android.vending.licensing.q;
import com.android.vending.licensing.r;

// 与 Google Play 连接时使用的回调程序
final class LicenseCallback implements r {
	
	private LicenseGate owner;
	
	LicenseCallback(LicenseGate owner) {
		this.owner = owner;
	}
    
	@Override
	public void a(int policy) {
		owner.validity = policy;
	}

	@Override
	public void a(q reason) {
		owner.checkDone = 1;
		owner.licenseResult = 0;
		owner.errorMessage = reason.toString();
	}

	@Override
	public void a() {
		owner.checkDone = 1;
		owner.licenseResult = 1;
	}
	
	@Override
	public void b() {
		owner.checkDone = 1;
		owner.licenseResult = 2;
	}
}
