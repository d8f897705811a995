/*
 * Filters the first four dots by comparing the distances between them and the turns along them,
 * marks which early dots are stray ("fly"), and compacts the kept points. All input and output
 * passes through shared fields. Before the call, gFirstDots[0..3] and gSPtX/gSPtY[0..3] must be
 * filled and gFlyDist, gThresholdUpAngle and gbFirstDotsUp must be set. Afterwards gbFirstDotsFly,
 * gSPtCnt, gx1..gy3, a possibly snapped gFirstDots[0] and isNeedFiveCheck carry the result. When
 * gbFirstDotsUp is set, gAbsXM/gAbsfx/gAbsYM/gAbsfy may also receive a corrected start point.
 */
package com.midera.tqlpencomm;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;

public class PenCommAgent implements OnBLEReceiveDataListener
		, OnBLEWriteDataListener
		, OnBLEWriteDescriptorListener {

	/**
	 * Turn at dot 1 between the 0→1 and 1→2 directions, as returned by AngleDifferent; kept in a
	 * field so it outlives the call.
	 */
	private int g2ndAngle;
	private int gAbsXM;       // Corrected absolute X
	private int gAbsYM;       // Corrected absolute Y
	/**
	 * gAbsfx and gAbsfy hold the fractional parts of gAbsXM and gAbsYM in 1/128 units, the same
	 * scale as Dot.fx and Dot.fy; for non-negative input they stay within 0..126.
	 */
	private int gAbsfx;
	private int gAbsfy;
	/**
	 * Only 2 (dots 1 and 2 both dropped) or 3 is written here; the isNeedFiveCheck path leaves it
	 * unchanged.
	 */
	private int gSPtCnt;    // For split 1st points
	// Points kept after splitting the first dots
	private float gx1;
	/**
	 * These receive the first two or three kept points; gx3/gy3 are written only when
	 * gbFirstDotsUp is set, otherwise only gx1..gy2 change.
	 */
	private float gx2;
	private float gx3;
	private float gy1;
	private float gy2;
	private float gy3;
	/**
	 * Need at least four entries, slot i starting as dot i; entries are moved down over dropped
	 * dots so slots 0..gSPtCnt-1 hold the survivors. Only these arrays are shifted, never
	 * gFirstDots or pointX123.
	 */
	private float[] gSPtX;
	private float[] gSPtY;
	/**
	 * Scratch positions x + fx/128 for dots 0..3, e.g. x=5, fx=64 gives 5.5; not refreshed when
	 * dot 0 is snapped, so every later test uses the unsnapped position.
	 */
	private float[] pointX123;
	private float[] pointY123;
	/**
	 * Must hold four non-null dots; only dot 0 may be rewritten.
	 */
	private Dot[] gFirstDots;
	/**
	 * Per-dot drop flags; entries 0..3 are reset at the start of each call, and entry 3 is never
	 * set to true.
	 */
	private boolean[] gbFirstDotsFly;
	private boolean gbFirstDotsUp;
	/**
	 * Lower bound on the turn at the second duplicate point; at or above it, the corrected start
	 * is pinned to that point.
	 */
	private int gThresholdUpAngle;
	/**
	 * Ratio threshold: every cross distance must exceed gFlyDist times both D01 and D23 to trigger
	 * isNeedFiveCheck.
	 */
	private double gFlyDist;
	/**
	 * Only ever set to true here, never cleared, so it stays set until reset elsewhere.
	 */
	private boolean isNeedFiveCheck;

	private void CheckFirstPtValidate_SplitData_4P() {
		int[] iDotAngle = new int[4];
		int i;

		// Resetting the flags here means a flag never carries over from an earlier call.
		for (i = 0; i < 4; i++) {
			pointX123[i] = gFirstDots[i].x + gFirstDots[i].fx / 128.f;
			pointY123[i] = gFirstDots[i].y + gFirstDots[i].fy / 128.f;
			iDotAngle[i] = gFirstDots[i].angle;
			gbFirstDotsFly[i] = false;
		}
		// ----------
		double D01, D12, D23, D02, D03, D13;
		int angle1, angle2, iAngle, iAngle0, iAngle1, iAngle2;
		double m, vR;

		// 1st, 2nd, and 3rd dots angle
		angle1 = PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]);
		// iAngle is the turn at dot 1; large values mean the path doubles back.
		angle2 = PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]);
		iAngle = AngleDifferent(angle1, angle2);

		// 01 vs 13
		angle1 = PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]);
		angle2 = PointsAngle(pointX123[1], pointY123[1], pointX123[3], pointY123[3]);
		// Turn at dot 1 between 0→1 and 1→3.
		iAngle0 = AngleDifferent(angle1, angle2);
		// 02 vs 23
		angle1 = PointsAngle(pointX123[0], pointY123[0], pointX123[2], pointY123[2]);
		angle2 = PointsAngle(pointX123[2], pointY123[2], pointX123[3], pointY123[3]);
		// Turn at dot 2 between 0→2 and 2→3.
		iAngle1 = AngleDifferent(angle1, angle2);
		// 12 vs 23
		angle1 = PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]);
		angle2 = PointsAngle(pointX123[2], pointY123[2], pointX123[3], pointY123[3]);
		// Turn at dot 2 between 1→2 and 2→3; a small value means 1, 2, 3 run nearly straight.
		iAngle2 = AngleDifferent(angle1, angle2);

		// Line distances
		D01 = (pointX123[1] - pointX123[0]) * (pointX123[1] - pointX123[0]) + (pointY123[1] - pointY123[0]) * (pointY123[1] - pointY123[0]);
		D01 = Math.sqrt(D01);
		// Zero distances become 1e-6 so the ratio tests never divide by zero; a repeated dot then
		// makes ratios huge, e.g. D12=0 and D01=2 give D01/D12 = 2,000,000.
		if (D01 == 0) D01 = 1.E-6;
		D02 = (pointX123[2] - pointX123[0]) * (pointX123[2] - pointX123[0]) + (pointY123[2] - pointY123[0]) * (pointY123[2] - pointY123[0]);
		D02 = Math.sqrt(D02);
		if (D02 == 0) D02 = 1.E-6;
		D03 = (pointX123[3] - pointX123[0]) * (pointX123[3] - pointX123[0]) + (pointY123[3] - pointY123[0]) * (pointY123[3] - pointY123[0]);
		D03 = Math.sqrt(D03);
		if (D03 == 0) D03 = 1.E-6;
		D12 = (pointX123[2] - pointX123[1]) * (pointX123[2] - pointX123[1]) + (pointY123[2] - pointY123[1]) * (pointY123[2] - pointY123[1]);
		D12 = Math.sqrt(D12);
		if (D12 == 0) D12 = 1.E-6;
		D13 = (pointX123[3] - pointX123[1]) * (pointX123[3] - pointX123[1]) + (pointY123[3] - pointY123[1]) * (pointY123[3] - pointY123[1]);
		D13 = Math.sqrt(D13);
		if (D13 == 0) D13 = 1.E-6;
		D23 = (pointX123[3] - pointX123[2]) * (pointX123[3] - pointX123[2]) + (pointY123[3] - pointY123[2]) * (pointY123[3] - pointY123[2]);
		D23 = Math.sqrt(D23);
		if (D23 == 0) D23 = 1.E-6;

		// Dot 3 lands back near dot 0 (closer than dots 1 and 2), the path doubles back at dots 1
		// and 2, and 1-2 is at most a third of 2-3 and 1-3: dots 1 and 2 are both dropped.
		if ((iAngle0 > 135) && (iAngle1 > 135) && (D03 < D01) && (D03 < D02) && (D23 / D12 >= 3) && (D13 / D12 >= 3) && D12 > 0.1 && D23 > 0.1 && D13 > 0.1) {
			gbFirstDotsFly[1] = true;
			gbFirstDotsFly[2] = true;
			// Moving slot 3 into slot 1 leaves dots 0 and 3 as the two survivors.
			gSPtX[1] = gSPtX[3];
			gSPtY[1] = gSPtY[3];
			gSPtCnt = 2;
			gx1 = gSPtX[0];
			gy1 = gSPtY[0];
			gx2 = gSPtX[3];
			gy2 = gSPtY[3];
			return;
		}

		// Dots 0-1 and 2-3 form two tight pairs far apart (D12 > 3). Only the flag is raised and
		// the method returns; buffers and gSPtCnt are left as they were.
		if (D02 / D01 > gFlyDist && D03 / D01 > gFlyDist && D12 / D01 > gFlyDist && D13 / D01 > gFlyDist &&
		D02 / D23 > gFlyDist && D03 / D23 > gFlyDist && D12 / D23 > gFlyDist && D13 / D23 > gFlyDist &&
		D01 > 1.e-3 && D23 > 1.0e-3 && D12 > 3.0) {
			isNeedFiveCheck = true;
			return;
		}

		// Same doubling-back shape as the first case, but 1-2 is not short compared with 2-3 and
		// 1-3, and 0-1 is longer than 1.5.
		if ((iAngle0 > 135) && (iAngle1 > 135) && (D03 < D01) && (D03 < D02) && (D23 / D12 < 3) && (D13 / D12 < 3) && (D12 / D02 < 3) && (D01 > 1.5)) {
			// Proceeds only when dots 0-2 are not all on one vertical or horizontal line, dots 1
			// and 2 differ, and the turn at dot 1 lies within 20..160.
			if (!((pointX123[0] == pointX123[1]) && (pointX123[1] == pointX123[2])) && !((pointY123[0] == pointY123[1]) && (pointY123[1] == pointY123[2])) && !((pointX123[1] == pointX123[2]) && (pointY123[1] == pointY123[2]))
					&& (iAngle >= 20 && iAngle <= 160)) {
				// Slope value for line 1-2
				if (pointX123[1] == pointX123[2]) {
					vR = (pointY123[2] - pointY123[1]) / (double) 1.e-6;
				} else {
					vR = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]);
				}
				//--------
				m = pointY123[1] - (vR * pointX123[1]);    // intercept of line 1-2: y1 - slope * x1
				// New Y of the 1st point on line 1-2
				D02 = m + (vR * pointX123[0]);
				// New X of the 1st point on line 1-2
				D03 = (pointY123[0] - m) / vR;

				if (Math.abs(pointX123[0] - D03) > Math.abs(pointY123[0] - D02)) {
					gFirstDots[0].y = (int) D02;
					// (int) truncates, so for positive values the remainder scaled by 128 is the
					// 1/128 fraction.
					gFirstDots[0].fy = (int) (128.0 * (D02 - gFirstDots[0].y));
				} else {
					gFirstDots[0].x = (int) D03;
					gFirstDots[0].fx = (int) (128.0 * (D03 - gFirstDots[0].x));
				}

				float temp = gFirstDots[0].x + gFirstDots[0].fx / 128.0f;
				float temp_1 = gFirstDots[0].y + gFirstDots[0].fy / 128.0f;

				// Even after snapping, dot 0 counts as stray if it lies more than three times the
				// 1-2 distance from dot 1.
				if (Math.sqrt((pointX123[1] - temp) * (pointX123[1] - temp) + (pointY123[1] - temp_1) * (pointY123[1] - temp_1)) / D12 > 3.0) {
					gbFirstDotsFly[0] = true;
				}
			} else      // hovering or sharp turn
			{
				// Dot 0 is dropped and the buffer shifted down one slot here; the shift that
				// follows this if/else runs as well.
				gbFirstDotsFly[0] = true;
				// Force both down shifts
				gSPtX[0] = gSPtX[1];
				gSPtY[0] = gSPtY[1];
				gSPtX[1] = gSPtX[2];
				gSPtY[1] = gSPtY[2];
				gSPtX[2] = gSPtX[3];
				gSPtY[2] = gSPtY[3];
				gSPtCnt = 3;

				if (gbFirstDotsUp) {
					gx1 = gSPtX[0];
					gy1 = gSPtY[0];
					gx2 = gSPtX[1];
					gy2 = gSPtY[1];
					gx3 = gSPtX[2];
					gy3 = gSPtY[2];
				} else {
					gx1 = gSPtX[1];
					gy1 = gSPtY[1];
					gx2 = gSPtX[2];
					gy2 = gSPtY[2];
				}
			}
			// Runs after either inner branch, dropping the oldest slot and taking the outputs from
			// slots 1..3 (or 2..3) before the shift.
			gSPtCnt = 3;

            if (gbFirstDotsUp) {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
                gx3 = gSPtX[3];
                gy3 = gSPtY[3];
            }
            else {
            	gx1 = gSPtX[2];
                gy1 = gSPtY[2];
                gx2 = gSPtX[3];
                gy2 = gSPtY[3];
            }
            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];
            return;
		}

		AngleDifferent(iDotAngle[0], iDotAngle[1]);
		AngleDifferent(iDotAngle[1], iDotAngle[2]);
		AngleDifferent(iDotAngle[2], iDotAngle[0]);

		// 1st, 2nd, and 3rd dots angle
		angle1 = PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]);
		angle2 = PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]);
		// Recomputes the same turn as iAngle into the field used by the tests below.
		g2ndAngle = AngleDifferent(angle1, angle2);

		// Dot 0 is far from both dots 1 and 2 while those two sit close together, so dot 0 is the
		// candidate stray; the five alternatives trade ratio size against minimum gap and turn.
		if (D01 / D12 > 3 && D02 / D12 > 3 && g2ndAngle > 45 && D12 > 0.08      // rescue
				|| D01 / D12 > 5 && D02 / D12 > 5 && g2ndAngle > 30 && D12 > 0.1
				|| D01 / D12 > 15 && D02 / D12 > 15 && D12 > 0.08
				|| D01 / D12 > 10 && D02 / D12 > 10 && D12 > 0.6
				|| D01 / D12 > 3 && D02 / D12 > 3 && D01 / D23 > 3 && D01 > 1.5 && D12 < 0.6) {
			if (!((pointX123[0] == pointX123[1]) && (pointX123[1] == pointX123[2])) && !((pointY123[0] == pointY123[1]) && (pointY123[1] == pointY123[2])) && !((pointX123[1] == pointX123[2]) && (pointY123[1] == pointY123[2]))
					&& (g2ndAngle >= 20 && g2ndAngle <= 160)) {
				// Slope value for line 1-2
				if (pointX123[1] == pointX123[2]) {
					vR = (pointY123[2] - pointY123[1]) / (double) 1.e-6;
				} else {
					vR = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]);
				}
				//--------
				m = pointY123[1] - (vR * pointX123[1]);    // intercept of line 1-2: y1 - slope * x1
				// New Y of the 1st point on line 1-2
				D02 = m + (vR * pointX123[0]);
				// New X of the 1st point on line 1-2
				D03 = (pointY123[0] - m) / vR;

				if (Math.abs(pointX123[0] - D03) > Math.abs(pointY123[0] - D02)) {
					gFirstDots[0].y = (int) D02;
					gFirstDots[0].fy = (int) (128.0 * (D02 - gFirstDots[0].y));
				} else {
					gFirstDots[0].x = (int) D03;
					gFirstDots[0].fx = (int) (128.0 * (D03 - gFirstDots[0].x));
				}

				float temp = gFirstDots[0].x + gFirstDots[0].fx / 128.0f;
				float temp_1 = gFirstDots[0].y + gFirstDots[0].fy / 128.0f;

				if (Math.sqrt((pointX123[1] - temp) * (pointX123[1] - temp) + (pointY123[1] - temp_1) * (pointY123[1] - temp_1)) / D12 > 3.0) {
					gbFirstDotsFly[0] = true;
				}
				// The snapped branch returns at once, so the later tests never see this case.
				gSPtCnt = 3;

				if (gbFirstDotsUp) {
					gx1 = gSPtX[1];
					gy1 = gSPtY[1];
					gx2 = gSPtX[2];
					gy2 = gSPtY[2];
					gx3 = gSPtX[3];
					gy3 = gSPtY[3];
				} else {
					gx1 = gSPtX[2];
					gy1 = gSPtY[2];
					gx2 = gSPtX[3];
					gy2 = gSPtY[3];
				}
				gSPtX[0] = gSPtX[1];
				gSPtY[0] = gSPtY[1];
				gSPtX[1] = gSPtX[2];
				gSPtY[1] = gSPtY[2];
				gSPtX[2] = gSPtX[3];
				gSPtY[2] = gSPtY[3];
				return;
			} else      // hovering or sharp turn
			{
				// Unlike the snapped branch, this one does not return; the tests below still run
				// on the shifted buffer and can shift it again.
				gbFirstDotsFly[0] = true;
				// Force both down shifts
				if (gbFirstDotsUp) {
					gx1 = gSPtX[1];
					gy1 = gSPtY[1];
					gx2 = gSPtX[2];
					gy2 = gSPtY[2];
					gx3 = gSPtX[3];
					gy3 = gSPtY[3];
				} else {
					gx1 = gSPtX[2];
					gy1 = gSPtY[2];
					gx2 = gSPtX[3];
					gy2 = gSPtY[3];
				}
				gSPtX[0] = gSPtX[1];
				gSPtY[0] = gSPtY[1];
				gSPtX[1] = gSPtX[2];
				gSPtY[1] = gSPtY[2];
				gSPtX[2] = gSPtX[3];
				gSPtY[2] = gSPtY[3];
				gSPtCnt = 3;
			}
		}

		// Dots 0 and 2 close together with dot 1 far from both, or a sharp reversal at dot 1: dot
		// 1 is taken as stray.
		if (D12 / D02 > 3 && D01 / D02 > 3 && g2ndAngle > 45 && D02 > 0.08
                || D12 / D02 > 15 && D01 / D02 > 15 && D02 > 0.06 || D12 / D02 > 100 && D01 / D02 > 100 && D02 > 0.03
                || D01 > 1 && D02 < D12 && g2ndAngle > 150
                || Math.max(D12 / D02, D01 / D02) * D02 > 3.5 && D02 > 2 && g2ndAngle > 45
                || Math.max(D12 / D02, D01 / D02) * D02 > 6.0 && D02 <= 0.03 && D01 > 3 && D12 > 3)
        {
            gbFirstDotsFly[1] = true;
        }

		// Fallback when neither 0 nor 1 was flagged. On a reversal beyond 135, whichever ratio
		// pattern matches picks dot 0 or dot 1.
		if (!gbFirstDotsFly[0] && !gbFirstDotsFly[1]) {
			angle1 = PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]);
			angle2 = PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]);
			g2ndAngle = AngleDifferent(angle1, angle2);

			if (g2ndAngle > 135) {
				if (D01 / D12 > 3 && D12 / D02 > 3 && D12 > 0.08) {
					gbFirstDotsFly[0] = true;
				} else if (D12 / D02 > 3 && D01 / D02 > 3 && D02 > 0.08) {
					gbFirstDotsFly[1] = true;
				}
			}
		}

		// Dots 0 and 1 close and dot 2 far from both flags dot 2, unless 1-2 and 2-3 are of
		// similar length (ratio 0.66..1.5) and nearly straight, which reads as real movement.
		if ((D02 / D01 > 3 && D12 / D01 > 3 && iAngle > 45 && D12 > 1.5
                || D02 / D01 > 15 && D12 / D01 > 15 && D12 > 1.5) && !(D12 / D23 > 0.66 && (D12 / D23 < 1.5)
                && iAngle2 < 20))
        {
			gbFirstDotsFly[2] = true;
			gSPtCnt = 3;

            if (gbFirstDotsUp) {
                gx1 = gSPtX[0];
                gy1 = gSPtY[0];
                gx2 = gSPtX[1];
                gy2 = gSPtY[1];
                gx3 = gSPtX[3];
                gy3 = gSPtY[3];
            }
            else {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[3];
                gy2 = gSPtY[3];
            }
            // Slot 2 takes dot 3; slots 0 and 1 are kept, so the survivors are dots 0, 1, 3.
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];
		}

		// The flag blocks below run in order 0, 1, 2, and each shifts the buffer already changed
		// by the earlier ones, so two flags drop two slots.
		if (gbFirstDotsFly[0]) {
			gSPtX[0] = gSPtX[1];
			gSPtY[0] = gSPtY[1];
			gSPtX[1] = gSPtX[2];
			gSPtY[1] = gSPtY[2];
			gSPtX[2] = gSPtX[3];
			gSPtY[2] = gSPtY[3];
			gSPtCnt = 3;

            if (gbFirstDotsUp) {
                gx1 = gSPtX[0];
                gy1 = gSPtY[0];
                gx2 = gSPtX[1];
                gy2 = gSPtY[1];
                gx3 = gSPtX[2];
                gy3 = gSPtY[2];
            }
            else {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
            }
		}

		// Removes slot 1 by pulling slots 2 and 3 down; slot 0 is kept.
		if (gbFirstDotsFly[1]) {
			gSPtX[1] = gSPtX[2];
			gSPtY[1] = gSPtY[2];
			gSPtX[2] = gSPtX[3];
			gSPtY[2] = gSPtY[3];
			if (gbFirstDotsUp) {
				gx1 = gSPtX[0];
				gy1 = gSPtY[0];
				gx2 = gSPtX[1];
				gy2 = gSPtY[1];
				gx3 = gSPtX[2];
				gy3 = gSPtY[2];
			} else {
				gx1 = gSPtX[1];
				gy1 = gSPtY[1];
				gx2 = gSPtX[2];
				gy2 = gSPtY[2];
			}
			gSPtCnt = 3;
		}

		// Repeats the slot-2 replacement done above when dot 2 was flagged there; gx/gy are set
		// from the resulting slots.
		if (gbFirstDotsFly[2]) {
			gSPtX[2] = gSPtX[3];
			gSPtY[2] = gSPtY[3];
			gSPtCnt = 3;

            if (gbFirstDotsUp) {
                gx1 = gSPtX[0];
                gy1 = gSPtY[0];
                gx2 = gSPtX[1];
                gy2 = gSPtY[1];
                gx3 = gSPtX[2];
                gy3 = gSPtY[2];
            }
            else {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
            }
		}
		// Even with no stray dot, the oldest slot is dropped, leaving dots 1..3 in slots 0..2.
		if (!gbFirstDotsFly[0] && !gbFirstDotsFly[1] && !gbFirstDotsFly[2]) {
			gSPtCnt = 3;

            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];

            if (gbFirstDotsUp) {
                gx1 = gSPtX[0];
                gy1 = gSPtY[0];
                gx2 = gSPtX[1];
                gy2 = gSPtY[1];
                gx3 = gSPtX[2];
                gy3 = gSPtY[2];
            } else {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
            }
		}

		// Corrects the absolute start from three of the four positions, chosen to skip a dropped
		// dot 1 or 2.
		if (gbFirstDotsUp) {

			float DupCord2X = pointX123[1];
			float DupCord2Y = pointY123[1];
			float DupCord3X = pointX123[2];
			float DupCord3Y = pointY123[2];
			float DupCord4X = pointX123[3];
			float DupCord4Y = pointY123[3];

			int Dup2Counter = gFirstDots[3].Counter;
			int Dup3Counter = gFirstDots[2].Counter;

			// A dropped dot 2 uses dots 0, 1, 3 and takes priority over a dropped dot 1 (dots 0,
			// 2, 3); otherwise dots 1, 2, 3.
			if (gbFirstDotsFly[2]) {
				DupCord2X = pointX123[0];
				DupCord2Y = pointY123[0];
				DupCord3X = pointX123[1];
				DupCord3Y = pointY123[1];
				DupCord4X = pointX123[3];
				DupCord4Y = pointY123[3];
				Dup3Counter = gFirstDots[1].Counter;
			} else if (gbFirstDotsFly[1]) {
				DupCord2X = pointX123[0];
				DupCord2Y = pointY123[0];
				DupCord3X = pointX123[2];
				DupCord3Y = pointY123[2];
				DupCord4X = pointX123[3];
				DupCord4Y = pointY123[3];
				Dup3Counter = gFirstDots[2].Counter;
			}
			// Compares the direction toward the second point with the direction toward the third,
			// both measured from the first.
			int Dup1stAngle = PointsAngle(DupCord2X, DupCord2Y, DupCord3X, DupCord3Y);
			int DupReturnAngle = PointsAngle(DupCord2X, DupCord2Y, DupCord4X, DupCord4Y);

			int DupAbsAngle = AngleDifferent(Dup1stAngle, DupReturnAngle);

			// D01 and D23 are reused here for the first and second gaps of the chosen triple.
			D01 = (DupCord3X - DupCord2X) * (DupCord3X - DupCord2X) + (DupCord3Y - DupCord2Y) * (DupCord3Y - DupCord2Y);
			D01 = Math.sqrt(D01);
			if (D01 == 0) D01 = 1.E-6;
			D23 = (DupCord4X - DupCord3X) * (DupCord4X - DupCord3X) + (DupCord4Y - DupCord3Y) * (DupCord4Y - DupCord3Y);
			D23 = Math.sqrt(D23);
			if (D23 == 0) D23 = 1.E-6;
			// A tiny first gap followed by a much longer second gap in nearly the same direction
			// means the second point sits too close; the start is extrapolated.
			if ((D23 / D01 > 15.0 && DupAbsAngle < 30 && D01 > 0.1) || (D23 / D01 > 6.0 && DupAbsAngle < 30 && D23 > 3.0)) {
				float x, y, AbsX, AbsY;

				// Extrapolate one step past the 3rd point
				x = 2 * DupCord3X - DupCord2X;
				y = 2 * DupCord3Y - DupCord2Y;

				// Extrapolation p3 + (p3 - p2) repeats the first step once more; a negative result
				// falls back to the second point itself.
				if (x < 0 || y < 0) {
					AbsX = DupCord3X;    // Absolute next point(X, Y)
					AbsY = DupCord3Y;    //
				} else {
					AbsX = x;            // Absolute next point(X, Y)
					AbsY = y;            //
				}

				// Splits via hundredths: AbsX=12.345 gives 1234, so gAbsXM=12, remainder 34, and
				// (34<<7)/100 = 43, i.e. 12 + 43/128 ≈ 12.336.
				gAbsXM = (int) (AbsX * 100.f) / 100;
				gAbsfx = (int) (AbsX * 100.f) % 100;
                gAbsfx = (gAbsfx << 7) / 100;
                gAbsYM = (int) (AbsY * 100.f) / 100;
                gAbsfy = (int) (AbsY * 100.f) % 100;
                gAbsfy = (gAbsfy << 7) / 100;
            }
			// Checked after the extrapolation, so a turn at or above gThresholdUpAngle overrides
			// it and pins the start to the second point.
			if (DupAbsAngle >= gThresholdUpAngle) {
				float AbsX = DupCord3X;
				float AbsY = DupCord3Y;
				gAbsXM = (int) (AbsX * 100.f) / 100;
                gAbsfx = (int) (AbsX * 100.f) % 100;
                gAbsfx = (gAbsfx << 7) / 100;
                gAbsYM = (int) (AbsY * 100.f) / 100;
                gAbsfy = (int) (AbsY * 100.f) % 100;
                gAbsfy = (gAbsfy << 7) / 100;
            }
		}    // if( gbFirstDotsUp)
	}

}
