/*
 * Acts as the pen's Bluetooth-side agent and receives read, write and descriptor callbacks through
 * the three listener interfaces it implements. It holds switches for logging, split filtration,
 * stroke correction and automatic RTC adjustment. It maps numeric color and pen-type codes to
 * Android colors and model names, and can turn the default Bluetooth adapter on or off. Its main
 * logic checks the first three dots of a stroke in gFirstDots and flags stray ones in
 * gbFirstDotsFly. It may snap the first dot onto the line through the next two, and it sets how
 * many buffered points in gSPtX/gSPtY are kept through gSPtCnt.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import java.util.UUID;

public class PenCommAgent implements OnBLEReceiveDataListener,
		OnBLEWriteDataListener, OnBLEWriteDescriptorListener {

	/**
	 * Static, so all instances share one signal object, and getTQLPenSignal can reach it without
	 * an instance.
	 */
	private static TQLPenSignal pensignal;
	private boolean IsSaveLog;
	private boolean IsSplitFiltration;
	private boolean IsStrokeCorrector;
	/**
	 * Number of valid entries at the front of gSPtX/gSPtY; the first-dot check sets it to 2 when a
	 * dot is dropped and to 3 when all three are kept.
	 */
	private int gSPtCnt;
	private float[] gSPtX;
	private float[] gSPtY;
	private int[] gAngleDiff;
	private int gThresholdAngle;
	private int gThresholdTimes;
	private int gThresholdDist;
	private int gMCounterDiff;
	/**
	 * Holds the first three dots of a stroke; the check reads indexes 0 to 2, so all three must be
	 * non-null.
	 */
	private Dot[] gFirstDots;
	private float pointX123[];
	private float pointY123[];
	/**
	 * Per-dot stray flags; index 3 is also written, so the array needs at least four slots.
	 */
	private boolean gbFirstDotsFly[];
	private boolean gbFirstDotsUp;
	private int g2ndAngle;
	private boolean bAutoRTC;
	
	/**
	 * Returns this so calls can be chained.
	 */
	public PenCommAgent setAutoAdjustRTC(boolean autoRTC){
	    bAutoRTC = autoRTC;
	    return this;
    }

	public void OpenOrCloseLog(boolean IsOpenLog){
		this.IsSaveLog = IsOpenLog;
	}
	public boolean getLogStatus(){
		return IsSaveLog;
	}

	public boolean getIsSplitFiltration(){
		return this.IsSplitFiltration;
	}
	public void setIsSplitFiltration(boolean IsFiltration){
		this.IsSplitFiltration = IsFiltration;
	}
	
	public boolean isStrokeCorrector(){
		return IsStrokeCorrector;
	}
	
	public void setStrokeCorrector(boolean isStroke){
		IsStrokeCorrector=isStroke;
	}
	public void setEnableBluetooth() {
		BluetoothAdapter m_blAdapter = BluetoothAdapter.getDefaultAdapter();
		// enable() only requests the change and returns at once; its boolean result is ignored
		// here.
		m_blAdapter.enable();
	}

	public void setDisableBluetooth() {
		BluetoothAdapter m_blAdapter = BluetoothAdapter.getDefaultAdapter();
		m_blAdapter.disable();
	}

	protected static TQLPenSignal getTQLPenSignal(){
		return pensignal;
	}

	/**
	 * Codes 1 to 6 map to fixed Android colors; 0, negatives and anything above 6 give black.
	 */
	private int convertColor(int color) {
		switch (color) {
		case 1:
			return Color.BLUE;
		case 2:
			return Color.GREEN;
		case 3:
			return Color.CYAN;
		case 4:
			return Color.RED;
		case 5:
			return Color.MAGENTA;
		case 6:
			return Color.YELLOW;
		default:
			return Color.BLACK;
		}
	}

	/**
	 * Codes 0 to 11 and 16 have names; 12 to 15 and all others return "Unknown".
	 */
	public String getPenTypeString(int PenType) {
		String TypeName = "Unknown";
		switch (PenType) {
		case 0:
			TypeName = "TQL-101";
			break;
		case 1:
			TypeName = "TQL-111";
			break;
		case 2:
			TypeName = "TQL-112";
			break;
		case 3:
			TypeName = "TQL-101A";
			break;
		case 4:
			TypeName = "TQL-Q01";
			break;
		case 5:
			TypeName = "PE14-M01";
			break;
		case 6:
			TypeName = "WB-101";
			break;
		case 7:
			TypeName = "PT14-WF101";//wifi
			break;
		case 8:
			TypeName = "130-T41A";
			break;
		case 9:
			TypeName = "130-T31A";
			break;
		case 10:
			TypeName = "130-T41";
			break;
		case 11:
			TypeName = "130-T31";
			break;
		case 16:
			TypeName = "YX-201";
			break;
		default:
			break;
		}
		return TypeName;
	}

	public class QueueData {
		public byte[] data;
		public UUID uuid;
	}

	class QueueCmd {
		public QueueCmd(String Address, String uuidService,
				String uuidcharacteristics, byte[] data) {

		}

		public QueueCmd() {
		}

		byte[] data;
		String mac;
		String uuidWriteCharacteristics;
		String uuidWriteService;
	}

	private void CheckFirstPtValidate_SplitData(){
		int Counter123=0;
		int angle123[] = {0,0,0};

		gbFirstDotsFly[3]=true;
		for(int i=0;i<3;i++){
			// Dot coordinates are integer parts plus a fraction in 1/128 steps, e.g. x=10, fx=64
			// gives 10.5.
			pointX123[i] = gFirstDots[i].x+gFirstDots[i].fx/(float)128;
			pointY123[i] = gFirstDots[i].y+gFirstDots[i].fy/(float)128;
			angle123[i] = gFirstDots[i].angle;
			gbFirstDotsFly[i] = false;			
		}

		g2ndAngle = PointsAngle(pointX123[0],pointY123[0],pointX123[1],pointY123[1]);
		// g2ndAngle becomes the AngleDifferent of the directions 0→1 and 1→2, which the thresholds
		// below treat as the turn at dot 1.
		g2ndAngle = AngleDifferent(g2ndAngle,PointsAngle(pointX123[1],pointY123[1],pointX123[2],pointY123[2]));
		Counter123 = ((int)((gFirstDots[1].Counter+247-gFirstDots[0].Counter)%247));

		double len12 = 0;
		double len01 = 0;
		double len02 = 0;
		double lend5_2 = 0;
		len01 = Math.sqrt((pointX123[1]-pointX123[0])*(pointX123[1]-pointX123[0])+(pointY123[1]-pointY123[0])*(pointY123[1]-pointY123[0]));
		len12 = Math.sqrt((pointX123[2]-pointX123[1])*(pointX123[2]-pointX123[1])+(pointY123[2]-pointY123[1])*(pointY123[2]-pointY123[1]));
		len02 = Math.sqrt((pointX123[2]-pointX123[0])*(pointX123[2]-pointX123[0])+(pointY123[2]-pointY123[0])*(pointY123[2]-pointY123[0]));	

		if(len01==0)len01 = 0.000001;
		if(len12==0)len12 = 0.000001;
		if(len02==0)len02 = 0.000001;

		// Ratio of the first segment to the second; a value above 3 means dot 0 lies far off
		// compared with the 1→2 step.
		lend5_2 = len01/len12;

		double path13_2 = len02/len12;
		double path_12 = len12/len01;
		double path_13 = len02/len01;
		double path_23 = len12/len02;
		double path_21 = len01/len02;

		// A first jump more than three times the next step, with a turn over 45 degrees or both
		// ratios above 15, suggests dot 0 is stray.
		if( (lend5_2> 3 && path13_2> 3 && g2ndAngle>45 && (len12 > 0.08)) 
				|| (lend5_2>15 && path13_2>15 && len12>0.08) ){
			if( (pointX123[0]== pointX123[1] && pointX123[1]== pointX123[2]) ||
					(pointY123[0]==pointY123[1] && pointY123[1]== pointY123[2]) ||
					(pointX123[1]== pointX123[2] && pointY123[1]== pointY123[2]) ||
					(g2ndAngle < 20 || g2ndAngle > 160)  ){
				// degenerate points or angle out of range: the first dot is a stray one
				gbFirstDotsFly[0]=true;
			}else{
				// project the first dot onto the line through the second and third dots
				double K1,K2;
				double B1,Bx1,By1;
				double Nx,Ny;	
				Bx1 = (double)pointX123[0];
				By1 = (double)pointY123[0];
				// The slope is formed with a tiny divisor instead of zero, so K2 becomes very
				// large rather than throwing.
				if(pointX123[1]==pointX123[2]){// avoid division by zero on a vertical line
					K2 = (double)(pointY123[2]-pointY123[1])/(double)0.000001;
				}else{
					K2 = (double)((pointY123[2]-pointY123[1])/(pointX123[2]-pointX123[1]));
				}
				B1 = (double)pointY123[1]- K2*(double)pointX123[1];
				// Nx is where the line crosses dot 0's y, and Ny is where it crosses dot 0's x.
				Nx = (double)(By1-B1)/(double)K2;
				Ny = (double)B1 + K2*(double)Bx1;

				// Only one axis is corrected: the one with the smaller offset to the line, so dot
				// 0 moves as little as possible.
				if( Math.abs( ((double)(pointX123[0])-Nx)) > Math.abs((double)(pointY123[0]-Ny)) ){
					gFirstDots[0].y = (int) Ny;
					gFirstDots[0].fy = (int) ((Ny-(float)(gFirstDots[0].y))*((float)(128)));
				}else{	
					gFirstDots[0].x = (int) Nx;
					gFirstDots[0].fx = (int) ((Nx-(float)(gFirstDots[0].x))*((float)(128)));
				}

				float xx1,yy1;
				double len_01;
				xx1 = gFirstDots[0].x+gFirstDots[0].fx/(float)128;
				yy1 = gFirstDots[0].y+gFirstDots[0].fy/(float)128;
				len_01 = Math.sqrt((pointX123[1]-xx1)*(pointX123[1]-xx1)+(pointY123[1]-yy1)*(pointY123[1]-yy1));	
				// If dot 0 is still over three times the 1→2 step from dot 1 after snapping, it
				// stays stray; the early return skips every later check and leaves gSPtX/gSPtY
				// untouched.
				if( (double)(len_01/len12) > (double)3){
					gbFirstDotsFly[0] = true;
				}
				return;
			}					
		}
		// Dots 0 and 2 close together with dot 1 far from both means a spike at dot 1, e.g.
		// len01=1, len12=1, len02=0.2 gives ratios 5 and 5.
		if( (path_23 > 3 && path_21 > 3 && g2ndAngle > 45 )|| (path_23 > 15 && path_21 >15) ){
			gbFirstDotsFly[1] = true;
		}
		if(!gbFirstDotsFly[0] && !gbFirstDotsFly[1]){
			
			g2ndAngle = PointsAngle(pointX123[0],pointY123[0], pointX123[1],pointY123[1]);
			g2ndAngle = AngleDifferent(g2ndAngle, PointsAngle(pointX123[1],pointY123[1], pointX123[2],pointY123[2]));
			// For a near reversal over 135 degrees, a long first segment blames dot 0; otherwise
			// the spike test blames dot 1.
			if (g2ndAngle > 135) {
				if (lend5_2 > 3 && path_23 > 3) {
					gbFirstDotsFly[0] = true;
				} else {

					if (path_23 > 3 && path_21 > 3 && len02 > 0.08) {
						gbFirstDotsFly[1] = true;
					}
				}
			}
		}
	
		// Dot 2 far from both earlier dots is flagged, but only when gbFirstDotsUp is set.
		if( (path_12 > 3 && path_13 > 3 && g2ndAngle > 45) || (path_12 > 15 && path_13 > 15) ){
			if(gbFirstDotsUp){
				gbFirstDotsFly[2] = true;
			}			
		}

		// Dropping dot 0 shifts entries 1 and 2 down by one, leaving two points.
		if(gbFirstDotsFly[0]==true){
			gSPtX[0] = gSPtX[1];
			gSPtY[0] = gSPtY[1];
			gSPtX[1] = gSPtX[2];
			gSPtY[1] = gSPtY[2];
			gSPtCnt = 2;
		}
		if(gbFirstDotsFly[1]==true){
			gSPtX[1] = gSPtX[2];
			gSPtY[1] = gSPtY[2];
			gSPtCnt = 2;
		}
		if(gbFirstDotsFly[2]==true){
			if(gbFirstDotsUp){
				gSPtCnt = 2;
			}
		}

		if(gbFirstDotsFly[0]==false && gbFirstDotsFly[1]==false&& gbFirstDotsFly[2]==false ){
			if(gbFirstDotsUp){
				gSPtCnt = 3;
				double _len = 0;
				double _timerlen;
				double timer;

				// All three dots passed, so a speed-based test follows: it compares distance per
				// counter step on 1→2 with the 0→1 length.
				gAngleDiff[0] = PointsAngle(gSPtX[0],gSPtY[0],gSPtX[1],gSPtY[1]);
				gAngleDiff[0] = AngleDifferent(gAngleDiff[0],PointsAngle(gSPtX[1],gSPtY[1],gSPtX[2],gSPtY[2]));
				_len = Math.sqrt((gSPtX[1]-gSPtX[0])*(gSPtX[1]-gSPtX[0])+(gSPtY[1]-gSPtY[0])*(gSPtY[1]-gSPtY[0]));
				if(_len==0){
					_len = 0.000001;
				}
				_timerlen = Math.sqrt((gSPtX[2]-gSPtX[1])*(gSPtX[2]-gSPtX[1])+(gSPtY[2]-gSPtY[1])*(gSPtY[2]-gSPtY[1]));

				timer =((double)(gMCounterDiff));
				// With gMCounterDiff at 0, this double division gives infinity rather than an
				// exception.
				_timerlen = _timerlen/timer;
				if(_timerlen==0){
					_timerlen = 0.000001;
				}
				timer = _timerlen/_len; 
				// Example: thresholds T=3 and D=1, _len=0.2 and dist12=1.6 over 2 counts give
				// _timerlen 0.8 and ratio 4; 0.8<1 and 4 is not above 6, so all three points are
				// kept.
				if(gAngleDiff[0] < gThresholdAngle){
					if( (timer < gThresholdTimes) ||(_timerlen < gThresholdDist)  ){
						if( (timer > 2*gThresholdTimes)  && (_len > 0.1)  ){
							gbFirstDotsFly[2] = true;
							gSPtCnt = 2;
						}else{
							gbFirstDotsFly[2] = false;
							gSPtCnt = 3;
						}
					}else{
						gbFirstDotsFly[2] = true;
						gSPtCnt = 2;
					}
				}else{
					gbFirstDotsFly[2] = true;
					gSPtCnt = 2;
				}
			}
		}
	}
}
