/*
 * Shows version, organisation, serial number and model, then takes one of two paths chosen by the
 * isSplash intent extra. In splash mode it runs the application's data initialisation in the
 * background and passes the result to confirmExit. Otherwise it shows upgrade and download buttons
 * that check for and fetch an update through UpdateManager. UpdateManager callbacks post messages
 * to mHandler, which then drives the notice, download, progress and install steps.
 */
package com.velderex.cloud.guest;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.cloud.utils.Constants;
import com.velderex.cloud.utils.UpdateManager;

public class SplashActivity extends Activity implements Constants {
	private static final String TAG = "SplashActivity";
	/**
	 * Values for Message.what that mHandler switches on.
	 */
	private static final int SHOW_DIALOG = 1;
	private static final int DOWNLOAD = 2;
	private static final int DOWNLOADING = 3;
	private static final int DOWNLOAD_FINISH = 4;

	private UpdateManager updateManager;
	private MyApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.splash);
	    
	    app = (MyApplication) getApplication();	 
	    
	    // The extra defaults to true, so a launch without it runs initialisation.
	    boolean isSplash = getIntent().getBooleanExtra("isSplash", true);
	    
	    ProgressBar waitingBar = (ProgressBar) findViewById(R.id.progressbar_waiting);
	    
	    TextView versionNumber = (TextView) findViewById(R.id.versionNumber);
	    versionNumber.setText("V"+app.getVersionName());
	    
	    TextView domainNameText = (TextView) findViewById(R.id.text_domainName);
	    domainNameText.setText("使用单位："+app.getProps().getDomainName());
	    
	    String serialNoStr = String.valueOf(app.getSerialNo());
	    TextView serialNumberText = (TextView) findViewById(R.id.text_serialNumber);
	    serialNumberText.setText("设备编号："+serialNoStr);
	    
	    TextView machineModelText = (TextView) findViewById(R.id.text_machineModel);
	    machineModelText.setText("设备型号："+app.getModel());
	    
	    if(isSplash){	    	
	    	waitingBar.setVisibility(View.VISIBLE);
	    	initData(); 
	    }else{
	    	waitingBar.setVisibility(View.INVISIBLE);
	    	initListener();
	    } 
	    
	}

    // 设置监听器
	private void initListener() {
		LinearLayout upgradeLayout = (LinearLayout) findViewById(R.id.layout_app_upgrade);
	    Button appUpgradeButton = (Button) findViewById(R.id.button_app_upgrade);
	    Button appDownloadButton = (Button) findViewById(R.id.button_app_download);
	    appUpgradeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Each click creates a new UpdateManager and replaces the field, so mHandler
				// always works on the latest one.
				updateManager = new UpdateManager(app, new UpdateManager.UpdateListener(){

					@Override
					public void downloading(int progress) {
						Message msg = new Message();
						msg.what = DOWNLOADING;
						Bundle b = new Bundle();
						b.putInt("progress", progress);
						msg.setData(b);
						mHandler.sendMessage(msg);
					}

					@Override
					public void downloadFinished(boolean result) {
						if(result){
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						}else{
							Toast.makeText(SplashActivity.this, "文件下载失败", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void download(boolean flag) {
						// The download dialog is requested only when the flag is true; the
						// download button's listener ignores the flag.
						if(flag){
							mHandler.sendEmptyMessage(DOWNLOAD);
						}
					}});
		        
		        // checkUpdate runs off the main thread; onPostExecute gets its result back on the
		        // main thread.
		        new AsyncTask<Void, Void, Boolean>() {

		            @Override
		            protected Boolean doInBackground(Void... params) {

		                // 如果有更新就提示
		            	return updateManager.checkUpdate();		            	
		            }
		            
		            protected void onPostExecute(Boolean result) {
		            	// true opens the update notice; false tells the user the app is already up
		            	// to date.
		            	if (result) {
		        			// 显示提示对话框
		        			mHandler.sendEmptyMessage(SHOW_DIALOG);		            		
		            	} else {
		            		Toast.makeText(SplashActivity.this, "已经是最新版本，无需更新", Toast.LENGTH_LONG).show();
		            	}
		            }
		        }.execute();		        
			}});
	    
	    appDownloadButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {				
				updateManager = new UpdateManager(app, new UpdateManager.UpdateListener(){

					@Override
					public void downloading(int progress) {
						Message msg = new Message();
						msg.what = DOWNLOADING;
						Bundle b = new Bundle();
						b.putInt("progress", progress);
						msg.setData(b);
						mHandler.sendMessage(msg);
					}

					@Override
					public void downloadFinished(boolean result) {
						if(result){
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						}else{
							Toast.makeText(SplashActivity.this, "文件下载失败", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void download(boolean flag) {
							mHandler.sendEmptyMessage(DOWNLOAD);
					}});
		        
		        // The download dialog is requested only after checkUpdate has returned.
		        new AsyncTask<Void, Void, Boolean>() {

		            @Override
		            protected Boolean doInBackground(Void... params) {

		                // just check whether there is a new version.
		            	return updateManager.checkUpdate();		            	
		            }
		            
		            protected void onPostExecute(Boolean result) {
		            	// download regardless of the check result
		            	mHandler.sendEmptyMessage(DOWNLOAD);
		            }
		        }.execute();		        
			}});

	    // The upgrade panel appears only in non-splash mode.
	    upgradeLayout.setVisibility(View.VISIBLE);
	}
	
	private void initData(){
		// app.initData runs in the background, and its integer result goes to confirmExit on the
		// main thread, which decides how the screen continues.
		new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                return app.initData();
            }
            
            protected void onPostExecute(Integer result) {
                app.confirmExit(SplashActivity.this, result);
            }
        }.execute();
	}
	
	/***
	 * 消息处理
	 */
	private Handler mHandler = new Handler() {
		// Every step that opens or updates UpdateManager's UI passes through here. Each case does
		// nothing if no UpdateManager has been created yet.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:				
				if(updateManager != null){
					updateManager.showNoticeDialog(SplashActivity.this);
				}
				break;
			case DOWNLOAD:
				if (updateManager != null) {
					updateManager.showDownloadDialog(SplashActivity.this);
				}
				break;	
			case DOWNLOADING:
				Bundle b = msg.getData();
				if (updateManager != null) {
					int progress = b.getInt("progress");
					updateManager.setProgress(progress);
				}
				break;
				// A successful download leads straight to installing the package.
				case DOWNLOAD_FINISH:
					if(updateManager != null){
						updateManager.installApk(SplashActivity.this);
					}				
					break;
			default:
				break;
			}
		}
	};	

}
