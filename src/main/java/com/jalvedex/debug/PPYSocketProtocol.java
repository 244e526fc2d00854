/*
 * Parses space-separated integer commands of the form "<cmd> <args>" and applies them to the
 * current CanvasActivity and its engine. It returns "1" except for the stack and data queries,
 * which return the engine's result. Malformed input is logged and also yields "1".
 */
package com.jalvedex.debug;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.utils.LogUtils;

public class PPYSocketProtocol {
	   	
	CanvasActivity canvas = null;

	public PPYSocketProtocol(){
		if(CanvasActivity.instance != null){
			canvas = CanvasActivity.instance;
		}
	}
	public String processInput(String input) {
		// The activity may not exist when the protocol is built, so it is picked up on each call;
		// while there is none, every command is ignored.
		if(canvas == null && CanvasActivity.instance != null){
			canvas = CanvasActivity.instance;
		}
		String output = "1";
		try{
			if(input != null && input.length() > 0 && canvas != null){
				int cmd;
				
				String[] spl = input.split(" ");
				cmd = Integer.parseInt(spl[0].trim());
				LogUtils.i("handle socket input: %s, cmd: %d", input,cmd);
				switch(cmd){
				case 0:
					// Finishing is posted through EngineManager rather than run inline, and canvas
					// is then cleared so the next call reads CanvasActivity.instance again.
					EngineManager.postDelayed(new Runnable(){
						public void run() {
							canvas.finish();
							canvas = null; 
						}
					}, 1);
					break;
				case 1:
				{
					// Every token after the command is a program counter, e.g. "1 12 40" gives
					// {12, 40}; a bare "1" passes an empty array.
					int pcs[] = new int[spl.length-1];
					for(int i=1;i<spl.length;i++){
						pcs[i-1] = Integer.parseInt(spl[i].trim());
					}
					canvas.setDebugPCs(pcs);
					break;
				}
				case 2:
					canvas.engine.toggleStatus(1, 0);
					break;
				case 3:
				{
					int pcs[] = new int[spl.length-1];
					for(int i=1;i<spl.length;i++){
						pcs[i-1] = Integer.parseInt(spl[i].trim());
					}
					canvas.clearDebugPCs(pcs);
					break;
				}
				case 4:
					output = canvas.engine.getJNIStack();
					break;
				case 5:
					if(spl.length > 1){
						// The handle is parsed as a long without trimming; with no handle, output
						// stays "1".
						long handle = Long.parseLong(spl [1]);
						output = canvas.engine.getJNIData(handle);
					}
					break;
				case 6:
				{
					// A missing argument throws here, which lands in the catch and returns "1".
					int onoff = Integer.parseInt(spl[1].trim());
					canvas.engine.toggleStatus(3, onoff);
					break;
				}
				case 7:
				{
					int onoff = Integer.parseInt(spl[1].trim());
					canvas.engine.toggleStatus(2, onoff);
					break;
				}
				}
			}
		} catch (Exception e){
			LogUtils.w("Error to handle debug socket msg: %s",input);
		}
		return output;
	}
	
}
