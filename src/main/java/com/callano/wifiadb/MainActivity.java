package com.callano.wifiadb;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class MainActivity extends Activity implements View.OnClickListener {
	private Button btn;
	/**
	 * Static, so the value outlives a recreated activity in the same process.
	 */
	private static boolean flag = false;
	private TextView txtLabel, txtCmd, txtStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		btn = this.findViewById(R.id.button_start);
		btn.setOnClickListener(this);
		txtLabel = this.findViewById(R.id.textView_label);
		txtCmd = this.findViewById(R.id.textView_cmd);
		txtStatus = this.findViewById(R.id.textView_status);
		// The probe finishes on another thread and its handler shows what it found; until then the
		// next line shows the value held before the probe.
		portStatus();
		updateUI(flag, getIp());
	}

	@Override
	public void onClick(View v) {
		String ip = getIp();
		if (ip == null) {
			updateUI(false, null);
		} else {
			// su may wait for the user to grant root, so it runs off the UI thread.
			btn.setClickable(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					if (flag) {
						// Setting the port to -1 turns off TCP listening, and adbd reads the property only
						// when it starts, so it is restarted.
						msg.what = exec("setprop service.adb.tcp.port -1\nstop adbd\nstart adbd") ? 0 : 1;
					}
					if (flag == false && ip != null) {
						msg.what = exec("setprop service.adb.tcp.port 5555\nstop adbd\nstart adbd") ? 1 : 0;
					}
					// The handler sets flag, so exactly one branch runs per click.
					handler.sendMessage(msg);
				}
			}).start();
		}
	}

	// Collects "interfaceName:ipv4Address" entries for all non-loopback interfaces.
	public ArrayList<String> getLocalIpAddress() {
		try {
			ArrayList<String> ips = new ArrayList<String>();
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						ips.add(intf.getDisplayName() + ":"
								+ inetAddress.getHostAddress());
					}
				}
			}
			return ips;
		} catch (SocketException ex) {

		}

		return null;
	}

	public String getIp() {
		ArrayList<String> ip = getLocalIpAddress();
		if (ip == null || ip.size() == 0) {
			return null;
		} else {
			for (int i = 0; i < ip.size(); i++) {
				// IPv4 addresses contain no colon, so s[1] is the whole address.
				String[] s = ip.get(i).split(":");
				if (s[0].equals("wlan0")) {
					return s[1];
				}
			}
			return null;
		}
	}

	// Runs the given shell commands in a root shell; true when it ends with status 0.
	public boolean exec(String str) {
		try {
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			// The trailing exit ends the root shell so waitFor returns; until then the caller
			// blocks, which is a worker thread on clicks.
			os.writeBytes(str + "\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			int status = p.waitFor();
			p.destroy();
			return status == 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == -1 || msg.what == 0) {
				flag = false;
			}
			if (msg.what == 1) {
				flag = true;
			}
			updateUI(flag, getIp());
		}
	};

	public void portStatus() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Socket socket;
				Message msg = new Message();
				try {
					// A successful connect means something listens on 5555; any exception reports
					// -1, treated like not running.
					socket = new Socket("127.0.0.1", 5555);
					if (!socket.isClosed()) {
						msg.what = 1;
					} else {
						msg.what = 0;
					}
					socket.close();
					handler.sendMessage(msg);
				} catch (Exception e) {
					msg.what = -1;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	public void updateUI(boolean flag, String ip) {
		if (ip == null) {
			btn.setText("启动服务");
			// Without a wlan0 address the button cannot be clicked.
			btn.setClickable(false);
			txtLabel.setText("您未链接到WiFi网络");
			txtCmd.setText("请链接网络后重启此程序");
			txtStatus.setText("");
		} else if (flag) {
			btn.setText("停止服务");
			btn.setClickable(true);
			txtLabel.setText("请在PC端命令行输入:");
			txtCmd.setText("adb connect " + ip);
			txtStatus.setText("服务已运行");
		} else {
			btn.setText("启动服务");
			btn.setClickable(true);
			txtLabel.setText("请在PC端命令行输入:");
			txtCmd.setText("adb connect " + ip);
			txtStatus.setText("服务未运行");
		}
	}
}
