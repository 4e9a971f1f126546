/*
 * At startup, initializes FwInterstitialManager with the manifest's "feiwo" metadata value, pauses
 * half a second, then shows an interstitial.
 */
package go;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.feiwo.view.FwInterstitialManager;

public class MyApplicaition extends Application{
	 @Override  
	    public void onCreate() {  
	        super.onCreate();  
	        PackageManager manager = this.getPackageManager();
	        PackageInfo info = null;
	        try {
	            // GET_META_DATA fills applicationInfo.metaData, which the init call below reads.
	            info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS);
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
	      
	      //初始化
	        FwInterstitialManager.init(this,info.applicationInfo.metaData.get("feiwo").toString());
	       
	        try {
				// Blocks onCreate on the main thread for 500 ms.
				Thread.sleep(500);
			} catch (Exception e) {
				// Runs only if the sleep is interrupted; showInterstitial still follows.
				FwInterstitialManager.close();
				Toast.makeText(this, "dddsssss", Toast.LENGTH_LONG).show();
			}
	      //显示插屏
	        FwInterstitialManager.showInterstitial();
	    }  
}
