/*
 * Runs the logcat command in a child process and returns its output as one string.
 */
package com.hm.wokan.media;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Logcat {

	public static final String TAG = "Logcat";	
	
	//执行一条命令	
	public static String getLogcat() throws IOException {
		//java代码中执行shell命令		
		 String[] commands = new String[] { "logcat","-v","time","-d","-t","500"};		
		 // -d dumps the buffer and exits instead of streaming, so the read loop below ends. -t 500
		 // limits output to the newest 500 lines, and -v time adds timestamps.
		 Process process = Runtime.getRuntime().exec(commands);		
		 
		 InputStreamReader rd = new InputStreamReader(process.getInputStream());
		 BufferedReader reader = new BufferedReader(rd);
		 StringBuilder sb = new StringBuilder();
		 try {
			 for (String tmp = reader.readLine(); tmp != null; tmp = reader.readLine()) {
				 // readLine strips line endings, so each line gets a newline added back.
				 sb.append(tmp+"\n");
			 }
		 } finally {
			 // Also on a read error; destroy closes the process's other streams.
			 reader.close(); rd.close();
			 process.destroy();
		 }
		 return sb.toString();
	}
	
	public static boolean writeLogcat(String log){
		return false;
	}
	
}
