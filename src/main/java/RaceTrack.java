/*
 * Models a closed race track as a loop of cubic segments, moves the player, the other racers and
 * the camera along it, and draws it as a pseudo-3D road on a 128-pixel-square area centred on the
 * origin. loadTrack fills the per-row point, tangent, width and surface arrays. buildSplines must
 * follow it, because every track evaluation reads the spline coefficients it builds. step and
 * advance move the 16.16 track position and the sideways offset. renderTrack projects samples from
 * near to far and fills road slices, storing the base point, view rotation, horizon row, road top
 * and finish-box values in shared fields that the projection and drawing methods then read.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceTrack {

	   public boolean redraw;

	   /**
	    * Either 0 or 1. Mode 1 fades colours over a shorter depth, uses another palette and sky,
	    * scales racer acceleration by 8/10, and, unless braking, changes how curvature and speed
	    * push the car sideways.
	    */
	   public int mode = 0;

	   /**
	    * Scales the speed-driven sideways push in step by (6 + gear) / 7, so gear 1 leaves it
	    * unchanged.
	    */
	   public int gear = 1;

	   /**
	    * Non-zero turns off the mode 1 handling changes in step.
	    */
	   public int braking = 0;

	   /**
	    * Set by step when the speed-driven sideways push hit its limit in that call.
	    */
	   public boolean clamped;

	   /**
	    * Offset inside segment segIndex, in 16.16 form with 65536 per segment. It marks the
	    * camera, which sits 5000 units behind the car, and advance folds it back below 65536.
	    */
	   private int segPos;

	   /**
	    * Spline, width and surface lookups add this to the whole part of their position argument,
	    * so their positions count from this segment.
	    */
	   private int segIndex;

	   /**
	    * Goes negative when setPosition is given a position under 5000.
	    */
	   public int lap;

	   /**
	    * Sideways offset from the centre line. lateral >> 6 is in track x units, which is why
	    * racer lanes are shifted left by 6 before they are compared with it.
	    */
	   public int lateral;

	   /**
	    * Car point and tangent sampled by resetCamera.
	    */
	   private int[] centerPoint = new int[3];

	   private int[] tangent = new int[3];

	   /**
	    * Sideways drive term, kept in -5000..5000 by reduceSpeed and cut by 10% on each advance
	    * call.
	    */
	   private int speed;

	   /**
	    * Chord from the camera point to the car point, rebuilt by advance. It sets heading and the
	    * view rotation that renderTrack builds.
	    */
	   private int[] offset = new int[3];

	   /**
	    * Direction of offset in whole degrees, 0 to 359.
	    */
	   private int heading;

	   /**
	    * Racer positions on the lap-counting scale of getAbsolutePosition.
	    */
	   private int[] racerPos;

	   /**
	    * Lane per racer. lane << 6 is compared with lateral, and lane << 16 shifts the racer's
	    * projected x.
	    */
	   private int[] racerLane;

	   private int[] racerSpeed;

	   private int[] racerAccel;

	   private int[] racerPhase;

	   private int[] racerBias;

	   private int[][] trackPoints = null;

	   private int[][] trackTangents = null;

	   /**
	    * Road extent on each side of the centre line per row, already multiplied by 60, and
	    * blended along each segment by getLeftWidth and getRightWidth.
	    */
	   private int[] leftWidths;

	   private int[] rightWidths;

	   /**
	    * renderTrack uses the low four bits for the ground left of the road and the next four bits
	    * for the ground right of it.
	    */
	   private char[] surfaces;

	   /**
	    * Twelve coefficients per segment, four per axis in x, y, z order, for the cubic from row i
	    * to row i + 1; the last row joins back to the first.
	    */
	   private long[][] splines;

	   private Random random = new Random();

	   private Image[] scenery = null;

	   /**
	    * Set by renderTrack at the first sample whose row falls below the previous one: the
	    * previous row, its depth and its offset from segPos. finishIndex stays -1 when no such
	    * sample occurs.
	    */
	   public int finishPos;

	   public int finishIndex;

	   public int finishOffset;

	   /**
	    * Where renderTrack first found the road no deeper than before: camera-space x and y, the
	    * last increasing depth, and the offset from the first sample.
	    */
	   public int pivotX;

	   public int pivotY;

	   public int pivotDepth;

	   public int pivotIndex;

	   private int[] carTangent = new int[3];

	   /**
	    * Sum of the tangents at the car and dt further on; its xz length becomes scale.
	    */
	   private int[] tangentSum = new int[3];

	   private int[] sidePoint = new int[3];

	   /**
	    * Cycles 0 to 7 in step; scale and curvature are refreshed only when it is 0.
	    */
	   public int frame = 0;

	   /**
	    * step divides its movement by this tangent length, so the world distance covered per dt
	    * does not depend on how fast the spline parameter runs.
	    */
	   public int scale = 1;

	   public int curvature = 0;

	   /**
	    * Scratch vector shared by most evaluation and projection calls; its contents hold only
	    * until the next such call.
	    */
	   private int[] cameraPos = new int[3];

	   /**
	    * Track point at the camera, set by renderTrack; every projection subtracts it before
	    * rotating.
	    */
	   private int[] basePos = new int[3];

	   private int[] baseVec = new int[3];

	   /**
	    * Four rotation terms from offset's x and z, then 65536 divided by their length.
	    */
	   private int[] rotMatrix = new int[5];

	   /**
	    * Row of the latest projected sample. The prev fields keep the previous sample's row and
	    * edges, so renderTrack can fill the slice between the two samples.
	    */
	   public int screenY;

	   public int prevScreenY;

	   public int prevLeftX;

	   /**
	    * leftX and rightX bound the road surface; leftBase and rightBase lie one edge-strip width
	    * further out.
	    */
	   public int leftX;

	   public int leftBase;

	   public int prevLeftBase;

	   public int rightX;

	   public int prevRightX;

	   public int rightBase;

	   public int prevRightBase;

	   public int[] steerTangent = new int[3];

	   public int[] steerCurvature = new int[3];

	   public int horizon;

	   /**
	    * Row of the farthest sample in the last renderTrack, used by drawBackground as its
	    * horizon. The reset value 10 is the row a point at infinite depth projects to.
	    */
	   public int baseLine;

	   public int unitScale = 2048;

	   /**
	    * Top row of the road last drawn; scenery is clipped above it.
	    */
	   public int maxScreenY;

	   private int bias = 0;

	   /**
	    * Last horizon row accepted by drawBackground; 10000 means none has been accepted yet.
	    */
	   public int pitchTarget = 10000;

	   /**
	    * Progress of renderTrack's samples past the first marker ahead. 1, 101 and 201 mean the
	    * first sample lay before marker A, B or C. Each later step marks the first sample at or
	    * past the marker, then the second, then ends the sequence. 0 means the first sample was
	    * past all three.
	    */
	   public int sectionState;

	   /**
	    * Lap positions of the markers in 16.16 form: 5, 12 and 16.75 segments.
	    */
	   public int sectionStartA;

	   public int sectionStartB;

	   public int sectionStartC;

	   /**
	    * Set on the second sample past a marker; drawFinishBox draws only when this is set.
	    */
	   public boolean passedFinish;

	   /**
	    * Outer finish-box frame, taken from the first sample past a marker.
	    */
	   public int leftBoxX;

	   public int rightBoxX;

	   public int boxTop;

	   public int boxBottom;

	   /**
	    * renderTrack sets these on the second sample, but drawFinishBox recomputes them from the
	    * outer frame before it draws.
	    */
	   public int innerLeft;

	   public int innerRight;

	   public int innerTop;

	   public int innerBottom;

	   public int borderWidth;


	   /**
	    * Places the car at a 16.16 position counted from the start of the track, and needs
	    * loadTrack first. Example with 20 segments: position 3000 gives segPos -2000, then lap -1
	    * and segPos 1308720, which splits into segIndex 19 and segPos 63536.
	    */
	   public void setPosition(int position, int lateralPos) {
	      this.segIndex = 0;
	      this.lap = 0;
	      this.segPos = position - 5000;

	      while(this.segPos < 0) {
	         --this.lap;
	         this.segPos += this.trackPoints.length * 65536;
	      }

	      while(this.segPos > 65535) {
	         this.segPos -= 65536;
	         ++this.segIndex;
	      }

	      // Lane units become lateral units, matching the << 6 applied to racer lanes.
	      this.lateral = lateralPos << 6;
	   }

	   /**
	    * step and the racer accessors index these arrays, so this must run before them. Racers
	    * start 20000 apart, each on its own lane.
	    */
	   public void allocRacers(int count) {
	      this.racerPos = new int[count];
	      this.racerLane = new int[count];
	      this.racerSpeed = new int[count];
	      this.racerAccel = new int[count];
	      this.racerPhase = new int[count];
	      this.racerBias = new int[count];

	      for (int idx = 0; idx < count; ++idx) {
	         this.racerPos[idx] = idx * 20000;
	         this.racerLane[idx] = idx * 1000;
	         this.racerSpeed[idx] = 0;
	         this.racerAccel[idx] = 0;
	         this.racerPhase[idx] = 0;
	         this.racerBias[idx] = 0;
	      }
	   }

	   public void setRacer(int index, int posVal, int laneVal, int speedVal, int accelVal, int biasVal, int phaseVal) {
	      this.racerPos[index] = posVal;
	      this.racerLane[index] = laneVal;
	      this.racerSpeed[index] = speedVal;
	      this.racerAccel[index] = accelVal;
	      this.racerPhase[index] = phaseVal;
	      this.racerBias[index] = biasVal;
	   }

	   public void setRacerSpeed(int index, int value) {
	      this.racerSpeed[index] = value;
	   }

	   public int getRacerSpeed(int index) {
	      return this.racerSpeed[index];
	   }

	   public int getRacerPhase(int index) {
	      return this.racerPhase[index];
	   }

	   public void setRacerBias(int index, int value) {
	      this.racerBias[index] = value;
	   }

	   public int getRacerBias(int index) {
	      return this.racerBias[index];
	   }

	   /**
	    * Pairing the last row with the first closes the loop. resetCamera runs last because it
	    * already evaluates the new coefficients. Must follow loadTrack and precede any track
	    * evaluation.
	    */
	   public void buildSplines() {
	      int length = this.trackPoints.length;
	      this.splines = new long[length][12];

	      for(int idx = 0; idx < length; ++idx) {
	         this.buildSpline(this.splines[idx], this.trackPoints[idx], this.trackTangents[idx], this.trackPoints[(idx + 1) % length], this.trackTangents[(idx + 1) % length]);
	      }

	      this.resetCamera();
	   }

	   public void setScenery(Image[] scenery) {
	      this.scenery = scenery;
	   }

	   /**
	    * Rebuilds the view direction from the tangent at the camera, samples the car's point and
	    * tangent, and restores the horizon defaults that renderTrack and drawBackground start
	    * from.
	    */
	   public void resetCamera() {
	      this.random.setSeed(0L);
	      this.evalTangent(this.offset, this.segPos);
	      this.updateHeading(this.offset);
	      this.evalPoint(this.centerPoint, this.segPos + 5000);
	      this.evalTangent(this.tangent, this.segPos + 5000);
	      this.maxScreenY = 64;
	      this.baseLine = 10;
	      this.pitchTarget = 10000;
	   }

	   /**
	    * Example on a straight with lateral 0: stepFactor is 204800000 / 200000 = 1024, so dt 100
	    * with scale 2048 advances segPos by 50.
	    */
	   public void step(int dt) {
	      this.evalTangent(this.carTangent, this.segPos + 5000);
	      if (this.frame == 0) {
	         this.evalTangent(this.tangentSum, this.segPos + 5000 + dt);
	         this.tangentSum[0] = this.tangentSum[0] + this.carTangent[0];
	         this.tangentSum[2] = this.tangentSum[2] + this.carTangent[2];
	         this.evalTangent(this.steerTangent, this.segPos + 5000);
	         this.evalCurvature(this.steerCurvature, this.segPos + 5000);
	         this.curvature = this.computeSteer(this.steerTangent, this.steerCurvature);
	         this.scale = sqrt(this.tangentSum[0] * this.tangentSum[0] + this.tangentSum[2] * this.tangentSum[2]);
	      }

	      // Only this copy is clamped to ±70000, which bounds the curvature term in the divisor;
	      // lateral itself is not limited here.
	      int lat;
	      if ((lat = this.lateral) < -70000) {
	         lat = -70000;
	      }

	      if (lat > 70000) {
	         lat = 70000;
	      }

	      // The lat × curvature term changes the divisor, so the sideways position alters how much
	      // track the car covers for the same dt.
	      int stepFactor = 12800000 * 16 / (200000 + ((lat * this.curvature) >> 18));
	      this.frame = this.frame + 1 & 7;
	      int segStep = dt * stepFactor / this.scale;
	      this.segPos += segStep;
	      // Curvature drifts the car sideways. The mode 1 branch applies 5/256 of the curvature
	      // times dt, against 4/256 otherwise, 25% more.
	      if (this.mode == 1 && this.braking == 0) {
	         this.lateral += ((this.curvature >> 8) * (dt * 5)) >> 13;
	      } else {
	         this.lateral += ((this.curvature >> 6) * dt) >> 13;
	      }

	      // Example: speed 5000 and dt 100 give 5000000 >> 12 = 1220, then 152 after dividing by
	      // 8, well under the 2800 cap.
	      int force = (((this.speed * dt * 10) >> 12) / 8);
	      int limit = 2800;
	      if (this.mode == 1 && this.braking == 0) {
	         limit = limit * 5 / 10;
	         force = force * 85 / 100;
	      }

	      this.clamped = false;
	      if (force > limit) {
	         force = limit;
	         this.clamped = true;
	      }

	      if (force < -limit) {
	         force = -limit;
	         this.clamped = true;
	      }

	      int lateralAdd = force * (6 + this.gear) / 7;
	      this.lateral += lateralAdd;

	      // Racers move by speed / 200, gain their acceleration, then keep 99.55% of their speed.
	      for(int idx = 0; idx < this.racerPos.length; ++idx) {
	         this.racerPos[idx] += this.racerSpeed[idx] / 200;
	         int value = this.racerAccel[idx];
	         if (this.mode == 1) {
	            value = (value << 3) / 10;
	         }

	         this.racerSpeed[idx] += value;
	         this.racerSpeed[idx] = this.racerSpeed[idx] * 9955 / 10000;
	      }
	   }

	   /**
	    * Moves at most one segment from segPos into segIndex per call. Lookups still work with a
	    * larger segPos, because they add its whole part to segIndex.
	    */
	   public void advance() {
	      if (this.segPos >= 65536) {
	         this.segPos -= 65536;
	         ++this.segIndex;
	         if (this.segIndex >= this.trackPoints.length) {
	            this.segIndex -= this.trackPoints.length;
	            ++this.lap;
	         }
	      }

	      // offset becomes the chord from the camera point to the car point 5000 ahead, then sets
	      // heading.
	      this.evalPoint(this.cameraPos, this.segPos + 5000);
	      this.offset[0] = this.cameraPos[0];
	      this.offset[1] = this.cameraPos[1];
	      this.offset[2] = this.cameraPos[2];
	      this.evalPoint(this.cameraPos, this.segPos);
	      this.offset[0] -= this.cameraPos[0];
	      this.offset[1] -= this.cameraPos[1];
	      this.offset[2] -= this.cameraPos[2];
	      this.updateHeading(this.offset);
	      this.speed = this.speed * 90 / 100;
	   }


	   /**
	    * Uses basePos and rotMatrix from the last renderTrack. Height is halved and depth fixed at
	    * 1500, so the car always projects at one size.
	    */
	   public void computeCarPoint(int[] out) {
	      this.evalPoint(this.cameraPos, this.segPos + 5000);
	      this.cameraPos[0] -= this.basePos[0];
	      this.cameraPos[1] -= this.basePos[1];
	      this.cameraPos[2] -= this.basePos[2];
	      this.rotatePoint(this.cameraPos, this.rotMatrix);
	      this.cameraPos[1] = this.cameraPos[1] >> 1;
	      this.cameraPos[2] = 1500;
	      this.projectScreen(out, this.cameraPos);
	   }

	   /**
	    * Returns -1 or -2 as lateral passes 15 and 20 times the left width at the car, 1 or 2 on
	    * the right, otherwise 0, and pins lateral at 25 times the width. Example: left width 600
	    * gives -1 below -9000, -2 below -12000, and a floor of -15000.
	    */
	   public int getSteerHint() {
	      int leftW = this.getLeftWidth(this.segPos + 5000);
	      int rightW = this.getRightWidth(this.segPos + 5000);
	      int hint = 0;
	      if (this.lateral < -leftW * 15) {
	         hint = -1;
	      }

	      if (this.lateral < -leftW * 20) {
	         hint = -2;
	      }

	      if (this.lateral < -leftW * 25) {
	         this.lateral = -leftW * 25;
	      }

	      if (this.lateral > rightW * 15) {
	         hint = 1;
	      }

	      if (this.lateral > rightW * 20) {
	         hint = 2;
	      }

	      if (this.lateral > rightW * 25) {
	         this.lateral = rightW * 25;
	      }

	      return hint;
	   }

	   public int getSpeedValue() {
	      return this.speed / 80;
	   }

	   /**
	    * y part of the tangent at the car, the height change per segment.
	    */
	   public int getSlope() {
	      this.evalTangent(this.cameraPos, this.segPos + 5000);
	      return this.cameraPos[1];
	   }

	   /**
	    * Adds back the 5000 that setPosition removed, giving the car's position within the lap.
	    */
	   public int getPosition() {
	      return (this.segIndex << 16) + this.segPos + 5000;
	   }

	   public int getAbsolutePosition() {
	      return ((this.lap * this.trackPoints.length + this.segIndex) << 16) + this.segPos + 5000;
	   }

	   public int getRacerPos(int index) {
	      return this.racerPos[index];
	   }

	   /**
	    * Measured from the camera, not the car; positive when the racer is ahead.
	    */
	   public int getRacerGap(int index) {
	      return this.racerPos[index] - (((this.lap * this.trackPoints.length + this.segIndex) << 16) + this.segPos);
	   }

	   /**
	    * The racer position is made relative to the current segment because evalPoint adds
	    * segIndex back. x is shifted by the car's lateral and the racer's lane on the 16.16 scale
	    * before the shift down. out[2] receives the camera-space depth.
	    */
	   public void computeRacerPoint(int racer, int[] out) {
	      this.evalPoint(this.cameraPos, this.racerPos[racer] - ((this.lap * this.trackPoints.length + this.segIndex) << 16));
	      this.cameraPos[0] -= this.basePos[0];
	      this.cameraPos[1] -= this.basePos[1];
	      this.cameraPos[2] -= this.basePos[2];
	      this.rotatePoint(this.cameraPos, this.rotMatrix);
	      this.cameraPos[0] -= (this.lateral << 10) - (this.racerLane[racer] << 16);
	      this.cameraPos[0] >>= 16;
	      this.projectScreen(out, this.cameraPos);
	      out[2] = this.cameraPos[2];
	   }

	   /**
	    * Returns 1 when the car is from 2000 behind to 1000 ahead of the racer, -1 from 1000 to
	    * 3000 ahead, else 0; both need lateral within 50000 of the lane. Example: car level with
	    * the racer gives rel 2000, so 1.
	    */
	   public int checkRacerCross(int index) {
	      int rel;
	      // Java's % keeps the sign of the dividend, so whole laps are added until rel is
	      // non-negative.
	      for(rel = (this.getAbsolutePosition() - (this.getRacerPos(index) - 2000)) % (this.trackPoints.length * 65536); rel < 0; rel += this.trackPoints.length * 65536) {
	         ;
	      }

	      int laneLat = this.racerLane[index] << 6;
	      if (rel > 0 && rel < 5000 && this.lateral > laneLat - 50000 && this.lateral < laneLat + 50000) {
	         if (rel < 3000) {
	            return 1;
	         } else {
	            return -1;
	         }
	      } else {
	         return 0;
	      }
	   }


	   /**
	    * Positions before the current segment's start yield 0, 0 and depth -10000. xOff shifts
	    * sideways on the 16.16 x scale.
	    */
	   public void projectPoint(int absPos, int xOff, int[] out) {
	      int rel;
	      if ((rel = absPos - (this.segIndex << 16)) < 0) {
	         out[0] = 0;
	         out[1] = 0;
	         out[2] = -10000;
	      } else {
	         this.evalPoint(this.cameraPos, rel);
	         this.cameraPos[0] -= this.basePos[0];
	         this.cameraPos[1] -= this.basePos[1];
	         this.cameraPos[2] -= this.basePos[2];
	         this.rotatePoint(this.cameraPos, this.rotMatrix);
	         this.cameraPos[0] += -(this.lateral << 10) + xOff;
	         this.cameraPos[0] >>= 16;
	         this.projectScreen(out, this.cameraPos);
	         out[2] = this.cameraPos[2];
	      }

	   }

	   public int getSegmentCount() {
	      return this.trackPoints.length;
	   }

	   /**
	    * Copying is a no-op when vec is offset itself. atan2Angle returns 0..65535, and × 360 >>
	    * 16 maps 16384 to 90 degrees.
	    */
	   private void updateHeading(int[] vec) {
	      this.offset[0] = vec[0];
	      this.offset[1] = vec[1];
	      this.offset[2] = vec[2];
	      this.heading = (atan2Angle(this.offset[2], this.offset[0]) * 360) >> 16;
	   }

	   // Cubic coefficients per axis (4 longs each) for the segment between two control points.
	   private void buildSpline(long[] coeffs, int[] startPoint, int[] startTangent, int[] endPoint, int[] endTangent) {
	      // With u = frac / 65536 the cubic is a·u³ + b·u² + c·u + d, where a = 2p0 − 2p1 + t0 +
	      // t1, b = 3p1 − 3p0 − 2t0 − t1, c = t0 and d = p0. It passes through both rows with
	      // their tangents at u = 0 and u = 1.
	      int axis = 0;

	      int coefIndex;
	      for(coefIndex = 0; axis < 3; ++axis) {
	         coeffs[coefIndex + 0] = endTangent[axis] - 2 * endPoint[axis] + startTangent[axis] + (2 * startPoint[axis]);
	         coeffs[coefIndex + 1] = -endTangent[axis] + 3 * endPoint[axis] - 2 * startTangent[axis] - 3 * startPoint[axis];
	         coeffs[coefIndex + 2] = startTangent[axis];
	         coeffs[coefIndex + 3] = startPoint[axis];
	         coefIndex += 4;
	      }

	   }

	   // Position on the spline; pos is a 16.16 fixed-point segment offset.
	   private void evalPoint(int[] out, int pos) {
	      int seg;
	      // The segment index is wrapped into range even for negative offsets, so positions behind
	      // the current segment reach earlier rows.
	      for(seg = ((pos >> 16) + this.segIndex) % this.trackPoints.length; seg < 0; seg += this.trackPoints.length) {
	         ;
	      }

	      long[] coeffs = this.splines[seg];
	      int frac;
	      // fracSq is u² × 2^32 and fracCube is u³ × 2^32, so each term's shift removes the
	      // scaling. Example: frac 32768 gives a/8 + b/4 + c/2 + d.
	      long fracSq = (long)(frac = (pos & 65535)) * frac;
	      long fracCube = frac * (fracSq >> 16);
	      int axis = 0;

	      int base;
	      for(base = 0; axis < 3; ++axis) {
	         out[axis] = (int)((coeffs[base + 0] * fracCube >> 32) + (coeffs[base + 1] * fracSq >> 32) + (coeffs[base + 2] * frac >> 16) + coeffs[base + 3]);
	         base += 4;
	      }

	   }

	   // First derivative of the spline.
	   private void evalTangent(int[] out, int pos) {
	      // Evaluates 3a·u² + 2b·u + c, a rate per whole segment of u.
	      int seg = ((pos >> 16) + this.segIndex) % this.trackPoints.length;
	      long[] coeffs = this.splines[seg];
	      int frac = pos & 65535;
	      int axis = 0;

	      int base;
	      for(base = 0; axis < 3; ++axis) {
	         out[axis] = (int)(3L * coeffs[base + 0] * frac * frac >> 32) + (int)(2 * coeffs[base + 1] * frac >> 16) + (int)coeffs[base + 2];
	         base += 4;
	      }

	   }

	   // Second derivative of the spline.
	   private void evalCurvature(int[] out, int pos) {
	      // Evaluates 6a·u + 2b.
	      int seg = ((pos >> 16) + this.segIndex) % this.trackPoints.length;
	      long[] coeffs = this.splines[seg];
	      int frac = pos & 65535;
	      int axis = 0;

	      int base;
	      for(base = 0; axis < 3; ++axis) {
	         out[axis] = (int)(6L * coeffs[base + 0] * frac >> 16) + (int)(2L * coeffs[base + 1]);
	         base += 4;
	      }

	   }

	   /**
	    * Cross product of the xz parts of first and second derivatives over the squared tangent
	    * length >> 16. renderTrack treats ±80000 or beyond as a hard bend. The squared tangent
	    * length must be at least 65536, or the divisor is zero.
	    */
	   private int computeSteer(int[] first, int[] second) {
	      return ((first[0] * second[2] - first[2] * second[0]) / (first[0] * first[0] + first[2] * first[2] >> 16));
	   }

	   /**
	    * Blends this row's width and the next row's width by frac. Example: widths 600 and 1200 at
	    * frac 32768 give 899.
	    */
	   public int getLeftWidth(int pos) {
	      int baseSeg = pos >> 16;
	      int nextIdx = (baseSeg + 1 + this.segIndex) % this.trackPoints.length;
	      int curIdx = (baseSeg + this.segIndex) % this.trackPoints.length;
	      int frac = pos & 65535;
	      return this.leftWidths[curIdx] * (65535 - frac) + this.leftWidths[nextIdx] * frac >> 16;
	   }

	   /**
	    * Uses 65536 − frac, so frac 0 returns this row's width exactly.
	    */
	   public int getRightWidth(int pos) {
	      int baseSeg = pos >> 16;
	      int nextIdx = (baseSeg + 1 + this.segIndex) % this.trackPoints.length;
	      int curIdx = (baseSeg + this.segIndex) % this.trackPoints.length;
	      int frac = pos & 65535;
	      return this.rightWidths[curIdx] * (65536 - frac) + this.rightWidths[nextIdx] * frac >> 16;
	   }

	   public char getSurface(int pos) {
	      int idx = ((pos >> 16) + this.segIndex) % this.trackPoints.length;
	      return this.surfaces[idx];
	   }

	   /**
	    * Counts pos from the first row and ignores segIndex.
	    */
	   public char getSurfaceNoInterp(int pos) {
	      int idx = (pos >> 16) % this.trackPoints.length;
	      return this.surfaces[idx];
	   }

	   /**
	    * A negative value raises speed; the result stays within -5000..5000.
	    */
	   public void reduceSpeed(int value) {
	      this.speed -= value;
	      if (this.speed > 5000) {
	         this.speed = 5000;
	      }

	      if (this.speed < -5000) {
	         this.speed = -5000;
	      }

	   }

	   /**
	    * rot[0..3] rotate dir onto +z without normalising; rot[4] carries 65536 / length instead.
	    * dir's xz length must not be zero.
	    */
	   private void buildRotation(int[] dir, int[] rot) {
	      int x = dir[0];
	      int z = dir[2];
	      int len = sqrt(x * x + z * z);
	      rot[0] = z;
	      rot[1] = -x;
	      rot[2] = x;
	      rot[3] = z;
	      rot[4] = 65536 / len;
	   }

	   /**
	    * x ends up in 16.16 form, which is why callers shift it right by 16. z becomes twice the
	    * distance along the direction, and y is untouched.
	    */
	   private void rotatePoint(int[] point, int[] rot) {
	      int x = rot[0] * point[0] + rot[1] * point[2];
	      int z = rot[2] * point[0] + rot[3] * point[2];
	      point[0] = x * rot[4];
	      point[2] = z * rot[4] >> 15;
	   }

	   /**
	    * Example: x 100 at depth 0 gives 1500000 >> 7 = 11718, then 5. y 0 gives row 88 at depth 0
	    * and 49 at depth 2048. A point 2000 above basePos lands on row 10 at any depth.
	    */
	   private void projectScreen(int[] out, int[] pt) {
	      int sx = (15000 * pt[0] >> 7) / (pt[2] + 2048);
	      int sy = 20 * ((pt[1] << 2) - 8000) / (pt[2] + 2048);
	      out[0] = sx;
	      out[1] = 10 - sy;
	   }

	   private int projectScale(long value, int depth) {
	      return (int)((15000L * value >> 7) / (depth + 2048));
	   }

	   /**
	    * Needs setScenery first. [3] and [4] are read whenever [2] exists, and [6] and [7]
	    * whenever [5] exists.
	    */
	   public void drawBackground(Graphics graphics) {
	      int top = this.baseLine;
	      // A jump of more than 20 rows from the last accepted horizon is refused. Example: with
	      // 30 accepted, baseLine 45 is taken but 55 leaves 30.
	      if (this.pitchTarget != 10000 && (top < this.pitchTarget - 20 || top > this.pitchTarget + 20)) {
	         top = this.pitchTarget;
	      }

	      this.pitchTarget = top;
	      int limit = this.maxScreenY;
	      graphics.setClip(-64, -64, 128, 128);
	      int w0 = 0;
	      int h0 = 0;
	      int w1 = 0;
	      int h1 = 0;
	      int wA = 0;
	      int wB = 0;
	      int wC = 0;
	      int hA = 0;
	      int wD = 0;
	      int wE = 0;
	      int hD = 0;
	      if (this.scenery[0] != null) {
	         w0 = this.scenery[0].getWidth();
	         h0 = this.scenery[0].getHeight();
	      }

	      if (this.scenery[1] != null) {
	         w1 = this.scenery[1].getWidth();
	         h1 = this.scenery[1].getHeight();
	      }

	      if (this.scenery[2] != null) {
	         wA = this.scenery[2].getWidth();
	         wB = this.scenery[3].getWidth();
	         wC = this.scenery[4].getWidth();
	         hA = this.scenery[2].getHeight();
	      }

	      if (this.scenery[5] != null) {
	         wD = this.scenery[5].getWidth();
	         wE = this.scenery[6].getWidth();
	         hD = this.scenery[5].getHeight();
	      }

	      int off0 = 0;
	      int off1 = 0;
	      int roadOff = 0;
	      // Layer 0 scrolls one image width per full turn and layer 1 two widths, starting one
	      // width left. Example: width 128 at heading 90 gives offset -96, with tiles at -160 and
	      // -32.
	      if (this.scenery[0] != null && (off0 = this.heading * w0 / 360 % w0 - w0) < -w0) {
	         off0 += w0;
	      }

	      if (this.scenery[1] != null && (off1 = (this.heading * w1 << 1) / 360 % w1 - w1) < -w1) {
	         off1 += w1;
	      }

	      if (this.scenery[2] != null) {
	         roadOff = this.heading * 128 * 6 / 360 - 384;
	      }

	      // Layer 0 sits directly above layer 1, whose bottom meets the horizon row.
	      int y0 = top - h0 - h1;
	      int y1 = top - h1;
	      int y2 = top - hA;
	      int y3 = top - hD;
	      // Rows from -64 down to maxScreenY only, the top of the road renderTrack filled.
	      graphics.setClip(-64, -64, 128, limit + 64);
	      int tileX;
	      if (this.scenery[0] != null) {
	         for(tileX = -64 + off0; tileX < 64; tileX += w0) {
	            graphics.drawImage(this.scenery[0], tileX, y0, Graphics.TOP | Graphics.LEFT);
	         }
	      }

	      if (this.scenery[1] != null) {
	         for(tileX = -64 + off1; tileX < 64; tileX += w1) {
	            graphics.drawImage(this.scenery[1], tileX, y1, Graphics.TOP | Graphics.LEFT);
	         }
	      }

	      // Sky above the scenery layers
	      if (y0 > -64) {
	         if (this.mode == 0) {
	            graphics.setColor(102, 221, 221);
	         } else {
	            graphics.setColor(19, 50, 91);
	         }

	         graphics.fillRect(-64, -64, 128, y0 + 64);
	      }

	      if (this.scenery[2] != null) {
	         int sumW = wA + wB + wC;
	         int xMid = roadOff;
	         int xRight = roadOff + sumW - 5;
	         int xLeft = roadOff - (sumW << 1);
	         // The three-piece group is drawn only while segIndex is below 5 or above 15, three
	         // times around roadOff; the left copy repeats the middle piece.
	         if (this.segIndex < 5 || this.segIndex > 15) {
	            graphics.drawImage(this.scenery[2], xRight, y2, Graphics.TOP | Graphics.LEFT);
	            graphics.drawImage(this.scenery[3], xRight + wA, y2, Graphics.TOP | Graphics.LEFT);
	            graphics.drawImage(this.scenery[4], xRight + wA + wB, y2, Graphics.TOP | Graphics.LEFT);
	            graphics.drawImage(this.scenery[2], xMid, y2, Graphics.TOP | Graphics.LEFT);
	            graphics.drawImage(this.scenery[3], xMid + wA, y2, Graphics.TOP | Graphics.LEFT);
	            graphics.drawImage(this.scenery[4], xMid + wA + wB, y2, Graphics.TOP | Graphics.LEFT);
	            graphics.drawImage(this.scenery[2], xLeft, y2, Graphics.TOP | Graphics.LEFT);
	            graphics.drawImage(this.scenery[3], xLeft + wA, y2, Graphics.TOP | Graphics.LEFT);
	            graphics.drawImage(this.scenery[3], xLeft + wA + wB, y2, Graphics.TOP | Graphics.LEFT);
	            graphics.drawImage(this.scenery[4], xLeft + wA + (wB << 1), y2, Graphics.TOP | Graphics.LEFT);
	         }

	         if (this.scenery[5] != null) {
	            // idx counts down per tile: 7 draws image 7, 0 draws image 5 right-aligned in the
	            // tile, values above 7 or below 0 draw image 6, and 1 to 6 draw nothing.
	            int offD = this.heading * 128 * 6 / 360 % wE - 256;
	            int idx = this.heading * 128 * 6 / 360 / wE;
	            if (offD < -wE) {
	               offD += wE;
	            }

	            for(int x = -64 + offD; x < 64; x += wE) {
	               if (idx == 7) {
	                  graphics.drawImage(this.scenery[7], x, y3, Graphics.TOP | Graphics.LEFT);
	               } else if (idx == 0) {
	                  graphics.drawImage(this.scenery[5], x + wE - wD, y3, Graphics.TOP | Graphics.LEFT);
	               } else if (idx >= 7 || idx <= 0) {
	                  graphics.drawImage(this.scenery[6], x, y3, Graphics.TOP | Graphics.LEFT);
	               }

	               --idx;
	            }
	         }
	      }

	      graphics.setClip(-64, -64, 128, 128);
	   }

	   public void drawRacer(Graphics graphics, int absPos, int xOff) {
	      int rel;
	      if ((rel = absPos - (this.segIndex << 16)) >= this.segPos && rel <= this.segPos + 50000) {
	         this.evalPoint(this.cameraPos, rel);
	         this.cameraPos[0] -= this.basePos[0];
	         this.cameraPos[1] -= this.basePos[1];
	         this.cameraPos[2] -= this.basePos[2];
	         this.rotatePoint(this.cameraPos, this.rotMatrix);
	         int sx = (this.cameraPos[0] >> 16) - (this.lateral >> 6);
	         this.cameraPos[0] = sx;
	         this.screenY = 10 - 20 * ((this.cameraPos[1] << 2) - 8000) / (this.cameraPos[2] + 2048);
	         int leftSx = this.projectScale(sx + xOff - 457, this.cameraPos[2]);
	         int rightSx = this.projectScale(sx + xOff + 457, this.cameraPos[2]);
	         int d0 = 0;
	         int d1 = 50000;
	         int depth = this.cameraPos[2];
	         int hi = 318;
	         int lo = 63;

	         // Depth-based shade between lo and hi (16.16 fixed point)
	         long shadeRel;
	         long shade;
	         // With d0 = 0 this is 65536·d1·hi·lo / ((hi − lo)·depth + d1·lo): hi << 16 at depth
	         // 0, lo << 16 at depth 50000, falling like one over depth.
	         if ((shade = 65536L * (shadeRel = (-d0 + d1) * hi * lo) * (-hi + lo) / (((long)((-hi + lo) * depth) + (d0 * hi - d1 * lo)) * (hi - lo))) < (lo << 16)) {
	            shade = (long)lo << 16;
	         }

	         if (shade > (hi << 16)) {
	            shade = hi << 16;
	         }

	         shadeRel = shade - (lo << 16);
	         // Gives grey 14 at the far limit and 254 at the near one.
	         int gray = (int)((255L * shadeRel + 15L * (16776960L - shadeRel)) >> 24);
	         graphics.setColor(gray, gray, gray);
	         graphics.drawLine(leftSx, this.screenY, rightSx, this.screenY);
	      }
	   }

	   // Steps along the track from near to far, filling each slice between its projection and the previous one.
	   public void renderTrack(Graphics graphics) {
	      int stride = 2048;
	      // Samples start at segPos rounded down to a multiple of 2048, so they stay fixed on the
	      // track as the camera moves. parity flips each time that start moves on by 2048.
	      int frac = this.segPos % 2048;
	      int parity = this.segPos / 2048 & 1;
	      int base = this.segPos - frac;
	      // The basePos and rotMatrix set here serve every projection until the next renderTrack.
	      this.evalPoint(this.basePos, this.segPos);
	      this.evalTangent(this.baseVec, this.segPos);
	      this.buildRotation(this.offset, this.rotMatrix);
	      // maxDepth holds the previous sample's depth; a sample no deeper than it means the road
	      // has turned back.
	      int maxDepth = -2147483647;
	      this.horizon = 128;
	      int clipX0 = -64;
	      int clipX1 = 64;
	      int clipY0 = -64;
	      // bottomY is the top of the road painted so far. Each slice is clipped above it, so
	      // nearer slices, drawn first, hide the road behind crests.
	      int bottomY = 64;
	      int side = 0;
	      this.finishIndex = -1;
	      int lastPos = 0;
	      int prevX = 0;
	      // d1 is the depth where colours reach their dimmest: 50000, or 30000 in mode 1. num1 to
	      // num3 precompute the fade formula.
	      int d0 = 0;
	      int d1 = 50000;
	      if (this.mode == 1) {
	         d1 = 30000;
	      }

	      int hi = 318;
	      int lo = 63;
	      int spanHL = lo - hi;
	      long num1 = (-d0 + d1) * hi * lo;
	      long num2 = d0 * hi - d1 * lo;
	      long num3 = -num1 * spanHL;
	      boolean running = true;
	      this.pivotDepth = 0;
	      this.sectionState = 0;
	      this.sectionStartA = 327680;
	      this.sectionStartB = 786432;
	      this.sectionStartC = 1097728;
	      this.passedFinish = false;
	      this.leftBoxX = 0;
	      this.rightBoxX = 0;
	      this.boxTop = 0;
	      this.boxBottom = 0;
	      this.innerLeft = 0;
	      this.innerRight = 0;
	      this.innerTop = 0;
	      this.innerBottom = 0;
	      this.borderWidth = 0;
	      char surf0 = 0;
	      char surf1 = 0;
	      int pos = base;
	      int depth = 0;
	      int iter = 0;

	      while(running) {
	          int absPos;
	          // absPos is not wrapped to the lap. Checking the higher states first lets each
	          // marker advance the state by only one step per sample.
	          if ((absPos = pos + 65536 * this.segIndex) < this.sectionStartA && this.sectionState == 0) {
	             this.sectionState = 1;
	          }

	          if (absPos >= this.sectionStartA) {
	             if (this.sectionState == 3) {
	                this.sectionState = 4;
	             }

	             if (this.sectionState == 2) {
	                this.sectionState = 3;
	             }

	             if (this.sectionState == 1) {
	                this.sectionState = 2;
	             }
	          }

	          if (absPos < this.sectionStartB && this.sectionState == 0) {
	             this.sectionState = 101;
	          }

	          if (absPos >= this.sectionStartB) {
	             if (this.sectionState == 103) {
	                this.sectionState = 104;
	             }

	             if (this.sectionState == 102) {
	                this.sectionState = 103;
	             }

	             if (this.sectionState == 101) {
	                this.sectionState = 102;
	             }
	          }

	          if (absPos < this.sectionStartC && this.sectionState == 0) {
	             this.sectionState = 201;
	          }

	          if (absPos >= this.sectionStartC) {
	             if (this.sectionState == 203) {
	                this.sectionState = 204;
	             }

	             if (this.sectionState == 202) {
	                this.sectionState = 203;
	             }

	             if (this.sectionState == 201) {
	                this.sectionState = 202;
	             }
	          }

	          graphics.setClip(clipX0, clipY0, clipX1 - clipX0, bottomY - clipY0);
	          this.evalPoint(this.cameraPos, pos);
	          this.cameraPos[0] -= this.basePos[0];
	          this.cameraPos[1] -= this.basePos[1];
	          this.cameraPos[2] -= this.basePos[2];
	          this.rotatePoint(this.cameraPos, this.rotMatrix);
	          int camY = this.cameraPos[1];
	          if (this.cameraPos[2] > maxDepth) {
	             prevX = this.cameraPos[0];
	             depth = this.cameraPos[2];
	          } else {
	             // Track turns back towards the camera: remember the pivot and fill the rest sideways
	             if (side == 0) {
	                this.pivotIndex = pos - base;
	                this.pivotX = prevX;
	                this.pivotY = camY;
	                this.pivotDepth = depth;
	             }

	             // A sample right of the camera fills with the left verge surface, otherwise with
	             // the right one. Depth is advanced by stride so the loop keeps going, and side
	             // stays set for the rest of the loop.
	             side = this.cameraPos[0] > 0 ? -1 : 1;
	             prevX = 0;
	             depth += stride;
	             this.cameraPos[2] = depth;
	          }

	          // Removes the car's lateral, in x units, from the 16.16 x shifted down.
	          int sx = (prevX >> 16) - (this.lateral >> 6);
	          int leftW = this.getLeftWidth(pos);
	          int rightW = this.getRightWidth(pos);
	          this.cameraPos[0] = sx;
	          this.screenY = 10 - 20 * ((this.cameraPos[1] << 2) - 8000) / (this.cameraPos[2] + 2048);
	          int edgeW = 0;
	          // Quarter widths use the projectScreen scale. edgeW is the edge-strip width, 17 at
	          // depth 0 (35742 / 2048). With side set, the edges keep their last values.
	          if (side == 0) {
	             int lw4 = leftW >> 2;
	             int rw4 = rightW >> 2;
	             int den = this.cameraPos[2] + 2048;
	             edgeW = 35742 / den;
	             int den128 = den * 128;
	             this.leftX = (sx - lw4) * 15000 / den128;
	             this.leftBase = this.leftX - edgeW;
	             this.rightX = (sx + rw4) * 15000 / den128;
	             this.rightBase = this.rightX + edgeW;
	          }

	          // A row below the previous one means a crest hides road; only the first such sample
	          // is recorded.
	          if (this.screenY > this.prevScreenY && iter > 0 && this.finishIndex == -1) {
	             this.finishPos = this.prevScreenY;
	             this.finishIndex = maxDepth;
	             this.finishOffset = lastPos - this.segPos;
	          }

	          this.evalTangent(this.steerTangent, pos);
	          this.evalCurvature(this.steerCurvature, pos);
	          int curv = this.computeSteer(this.steerTangent, this.steerCurvature);

	          // Curvature of 80000 or more stripes the left edge strip, and -80000 or less the
	          // right one.
	          boolean hardLeft = curv >= 80000;
	          boolean hardRight = curv <= -80000;
	          char surf;
	          char prev0 = surf0;
	          char prev1 = surf1;
	          // prev0 and prev1 keep the previous sample's surfaces for the sideways fills.
	          surf0 = (char)(((surf = this.getSurface(pos)) & 15));
	          surf1 = (char)(surf >> 4 & 15);
	          // +4000 in place of -8000 projects a point 3000 above the road, giving the box top.
	          if (this.sectionState == 2 || this.sectionState == 102 || this.sectionState == 202) {
	             this.boxTop = 10 - 20 * ((this.cameraPos[1] << 2) + 4000) / (this.cameraPos[2] + 2048);
	             this.boxBottom = this.screenY;
	             this.leftBoxX = this.leftBase - edgeW;
	             this.rightBoxX = this.rightBase + edgeW;
	             this.borderWidth = edgeW;
	          }

	          if (this.sectionState == 3 || this.sectionState == 103 || this.sectionState == 203) {
	             this.innerTop = 10 - 20 * ((this.cameraPos[1] << 2) + 4000) / (this.cameraPos[2] + 2048);
	             this.innerBottom = this.screenY;
	             this.innerLeft = this.leftBase - edgeW;
	             this.innerRight = this.rightBase + edgeW;
	             this.passedFinish = true;
	          }

	          // The first sample only seeds the prev fields. Later slices draw only when their row
	          // lies above bottomY.
	          if (this.screenY < bottomY && iter > 0) {
	             int mix;
	             // Simplifies to d1·hi·lo / (255·depth + d1·lo): 318 at depth 0 and 63 at depth
	             // d1. Example: mode 0 at depth 10000 gives 175, so t = 112.
	             if ((mix = (int)(num3 / ((depth * spanHL + num2) * spanHL))) < lo) {
	                mix = lo;
	             }

	             if (mix > hi) {
	                mix = hi;
	             }

	             // Fade colours with distance
	             int t = mix - lo;
	             int inv = 255 - t;
	             int r0;
	             int g0;
	             int b0;
	             int r1;
	             int g1;
	             int b1;
	             int darkR;
	             int darkG;
	             int darkB;
	             int lit;
	             int blk;
	             // Each channel blends its far value × inv with its near value × t over 256.
	             // Example: g0 at t 112 is (14300 + 28560) >> 8 = 167.
	             if (this.mode == 0) {
	                r0 = 0;
	                g0 = 100 * inv + 255 * t >> 8;
	                b0 = 0;
	                r1 = g0;
	                g1 = 80 * inv + 215 * t >> 8;
	                b1 = 60 * inv + 191 * t >> 8;
	                darkG = darkR = 15 * inv + 95 * t >> 8;
	                darkB = darkR;
	                lit = 15 * inv + 255 * t >> 8;
	                blk = 0;
	             } else {
	                r0 = 0;
	                b0 = (g0 = 100 * inv + 200 * t >> 8) >> 1;
	                r1 = g0;
	                g1 = 80 * inv + 215 * t >> 8;
	                b1 = g0;
	                darkB = 31 * inv + 127 * t >> 8;
	                darkG = darkB * 7 >> 3;
	                darkR = darkB * 7 >> 3;
	                lit = 31 * inv + 255 * t >> 8;
	                blk = 0;
	             }

	             int aR;
	             int aG;
	             int aB;
	             if (hardLeft) {
	                // Alternates red and grey-white per slice.
	                if ((iter + parity & 1) == 0) {
	                   aR = lit;
	                   aG = blk;
	                   aB = blk;
	                } else {
	                   aR = lit;
	                   aG = lit;
	                   aB = lit;
	                }
	             } else {
	                aR = lit;
	                aG = lit;
	                aB = lit;
	             }

	             int bR;
	             int bG;
	             int bB;
	             if (hardRight) {
	                if ((iter + parity & 1) == 0) {
	                   bR = lit;
	                   bG = blk;
	                   bB = blk;
	                } else {
	                   bR = lit;
	                   bG = lit;
	                   bB = lit;
	                }
	             } else {
	                bR = lit;
	                bG = lit;
	                bB = lit;
	             }

	             if (side != 0) {
	                char sideSurf = 0;
	                if (side == -1) {
	                   sideSurf = prev0;
	                } else if (side == 1) {
	                   sideSurf = prev1;
	                }

	                // Surface values other than those tested leave the last colour set.
	                if (sideSurf == 0) {
	                   graphics.setColor(r0, g0, b0);
	                } else if (sideSurf == 1) {
	                   graphics.setColor(r1, g1, b1);
	                }

	                graphics.fillRect(-64, this.screenY, 128, this.prevScreenY - this.screenY);
	             } else {
	                // The right verge is a rectangle from the leftmost of the two right
	                // boundaries, so it covers the slanted boundary. The left verge trapezoid
	                // stops one pixel inside.
	                int rightMax = this.rightBase < this.prevRightBase ? this.rightBase : this.prevRightBase;
	                if (surf0 == 0 || surf0 == 6) {
	                   graphics.setColor(r0, g0, b0);
	                } else if (surf0 == 1) {
	                   graphics.setColor(r1, g1, b1);
	                }

	                this.fillTrapezoid(graphics, -64, this.leftBase - 1, this.screenY, -64, this.prevLeftBase - 1, this.prevScreenY, false);
	                if (surf1 == 0 || surf1 == 6) {
	                   graphics.setColor(r0, g0, b0);
	                } else if (surf1 == 1) {
	                   graphics.setColor(r1, g1, b1);
	                }

	                graphics.fillRect(rightMax, this.screenY, 64 - rightMax, this.prevScreenY - this.screenY);
	                graphics.setColor(darkR, darkG, darkB);
	                // A slice is painted light when the lap position wraps between the previous
	                // and current sample, marking the lap start.
	                int absA = (pos + (this.segIndex << 16)) % (this.trackPoints.length << 16);
	                int absB = (lastPos + (this.segIndex << 16)) % (this.trackPoints.length << 16);
	                if (absA >= 0 && absB > absA) {
	                   graphics.setColor(lit, lit, lit);
	                }

	                this.fillTrapezoid(graphics, this.leftX, this.rightX, this.screenY, this.prevLeftX, this.prevRightX, this.prevScreenY, false);
	                graphics.setColor(aR, aG, aB);
	                this.fillTrapezoid(graphics, this.leftBase, this.leftX, this.screenY, this.prevLeftBase, this.prevLeftX, this.prevScreenY, false);
	                graphics.setColor(bR, bG, bB);
	                this.fillTrapezoid(graphics, this.rightX, this.rightBase, this.screenY, this.prevRightX, this.prevRightBase, this.prevScreenY, false);
	             }

	             bottomY = this.screenY;
	          }

	          this.prevScreenY = this.screenY;
	          this.prevLeftX = this.leftX;
	          this.prevLeftBase = this.leftBase;
	          this.prevRightX = this.rightX;
	          this.prevRightBase = this.rightBase;
	          // Steps run 2048, 2048, 2867, 4013, 5618…, so distant road takes few samples. The
	          // loop ends once depth passes 24576.
	          if (iter > 1) {
	             stride = stride * 14 / 10;
	          }

	          maxDepth = depth;
	          // The farthest row becomes the horizon drawBackground uses.
	          this.baseLine = this.screenY;
	          lastPos = pos;
	          if (depth > 24576) {
	             running = false;
	          }

	          pos += stride;
	          ++iter;
	      }

	      this.maxScreenY = bottomY;
	      this.redraw = false;
	   }


	   /**
	    * Draws a dark blue frame: a top bar half an edge width tall and posts one width wide. It
	    * sits inside a lighter border, twice that width on the sides and one width on top.
	    */
	   public void drawFinishBox(Graphics graphics) {
	      if (this.passedFinish) {
	         graphics.setClip(-64, -64, 128, 128);
	         int bw2 = this.borderWidth << 1;
	         int bw = this.borderWidth;
	         this.innerLeft = this.leftBoxX + bw2 / 2;
	         this.innerRight = this.rightBoxX - bw2 / 2;
	         this.innerTop = this.boxTop + bw / 2;
	         this.innerBottom = this.boxBottom;
	         graphics.setColor(34, 58, 176);
	         graphics.fillRect(this.leftBoxX, this.boxTop, this.rightBoxX - this.leftBoxX, this.innerTop - this.boxTop);
	         graphics.fillRect(this.leftBoxX, this.innerTop, this.innerLeft - this.leftBoxX, this.innerBottom - this.innerTop);
	         graphics.fillRect(this.innerRight, this.innerTop, this.rightBoxX - this.innerRight, this.innerBottom - this.innerTop);
	         graphics.setColor(102, 124, 240);
	         graphics.fillRect(this.leftBoxX - bw2, this.boxTop - bw, bw2, this.boxBottom - this.boxTop + bw);
	         graphics.fillRect(this.rightBoxX, this.boxTop - bw, bw2, this.boxBottom - this.boxTop + bw);
	         graphics.fillRect(this.leftBoxX, this.boxTop - bw, this.rightBoxX - this.leftBoxX, bw);
	      }

	   }

	   public int getMaxScreenY() {
	      return this.maxScreenY;
	   }

	   // Fills a trapezoid in 2-pixel rows, stepping both edges with error accumulators.
	   private void fillTrapezoid(Graphics graphics, int leftStart, int rightStart, int top, int leftEnd, int rightEnd, int bottom, boolean flag) {
	      // Each 2-row band moves an edge by twice its per-row slope; the accumulator over span
	      // turns that into whole pixels. Example: from x 10 to 20 over 10 rows, the edge moves 2
	      // pixels per band.
	      int slopeL = leftEnd - leftStart << 1;
	      int slopeR = rightEnd - rightStart << 1;
	      int span;
	      int accL = (span = bottom - top) >> 1;
	      int accR = span >> 1;
	      int xl = leftStart;
	      int xr = rightStart;

	      // Stops at row 64. A bottom that is not below top draws nothing.
	      for(int y = top; y < bottom && y <= 64; y += 2) {
	         graphics.fillRect(xl, y, xr - xl + 1, 2);
	         accL += slopeL;

	         while(accL > span) {
	            ++xl;
	            accL -= span;
	         }

	         while(accL < 0) {
	            --xl;
	            accL += span;
	         }

	         accR += slopeR;

	         while(accR > span) {
	            ++xr;
	            accR -= span;
	         }

	         while(accR < 0) {
	            --xr;
	            accR += span;
	         }
	      }

	   }

	   /**
	    * Returns the square root rounded down; negative input returns -1 through sqrtSmall.
	    */
	   public static int sqrt(int value) {
	      return value < 200 ? sqrtSmall(value) : (value < 1073741824 ? sqrtMedium(value) : (int)sqrtLong(value));
	   }

	   /**
	    * Counts the odd numbers 1, 3, 5… whose sum stays at most value. Example: 10 passes sums 1,
	    * 4 and 9 and stops at 16, giving 3.
	    */
	   private static int sqrtSmall(int value) {
	      int root = -1;
	      int odd = 1;

	      int sum;
	      for(sum = 0; sum <= value; ++root) {
	         sum += odd;
	         odd += 2;
	      }

	      return root;
	   }

	   /**
	    * Digit-by-digit root: bit starts at 2^28, the highest power of four below 2^30. root
	    * gathers the result while value keeps the remainder.
	    */
	   private static int sqrtMedium(int value) {
	      int root = 0;

	      for(int bit = 268435456; bit != 0; bit >>= 2) {
	         int trial = root + bit;
	         root >>= 1;
	         if (trial <= value) {
	            value -= trial;
	            root += bit;
	         }
	      }

	      return root;
	   }

	   /**
	    * Same method for longs, starting from 2^60.
	    */
	   private static long sqrtLong(long value) {
	      long root = 0L;

	      for(long bit = 1152921504606846976L; bit != 0L; bit >>= 2) {
	         long trial = root + bit;
	         root >>= 1;
	         if (trial <= value) {
	            value -= trial;
	            root += bit;
	         }
	      }

	      return root;
	   }

	   // Approximate atan2, returned as an angle in the range 0..65535.
	   public static int atan2Angle(int y, int x) {
	      // Uses 2^32 per turn, so k0 is 45° and k1 is 135°. Within each half the angle is linear
	      // in (x − |y|) / (x + |y|) rather than exact. x and y must not both be zero. Example: x
	      // = y = 100 gives 8192; with y = -100 it gives 57344.
	      long k0 = 536870912L;
	      long k1 = 1610612736L;
	      long absY = Math.abs(y);
	      long angle;
	      if (x >= 0) {
	         angle = k0 - (k0 * ((x - absY << 32) / (x + absY)) >> 32);
	      } else {
	         angle = k1 - (k0 * ((x + absY << 32) / (absY - x)) >> 32);
	      }

	      if (y < 0) {
	         angle = -angle;
	      }

	      return (int)((angle >> 16) + 65536L) & 65535;
	   }

	   /**
	    * Replaces any earlier track with one row per non-empty line; buildSplines must run
	    * afterwards.
	    */
	   public void loadTrack(String path) {
	      InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream(path));
	      char[] buf = new char[1000];

	      StringBuffer sb = new StringBuffer();

	      int n;
	      // Stops when read returns 0 or less; an IOException leaves n at 0 and also ends the
	      // loop.
	      do {
	         n = 0;

	         try {
	            if ((n = reader.read(buf, 0, 1000)) >= 0) {
	               sb.append(buf, 0, n);
	            }
	         } catch (IOException e) {
	         }
	      } while(n > 0);

	      String text = sb.toString();
	      Vector lines = new Vector();
	      int start = 0;

	      int end;
	      do {
	         // A carriage return before the next newline ends the line, and the break counts two
	         // characters, so CRLF splits once. Empty lines are dropped.
	         int nl = 1;
	         end = text.indexOf('\n', start);
	         int cr;
	         if ((cr = text.indexOf('\r', start)) != -1 && cr < end) {
	            end = cr;
	            ++nl;
	         }

	         if (end == -1) {
	            String tail;
	            if ((tail = text.substring(start)).length() > 0) {
	               lines.addElement(tail);
	            }
	         } else if (end > start) {
	            lines.addElement(text.substring(start, end));
	         }

	         start = end + nl;
	      } while(end != -1);

	      int size = lines.size();
	      trackPoints = new int[size][];
	      trackTangents = new int[size][];
	      leftWidths = new int[size];
	      rightWidths = new int[size];
	      surfaces = new char[size];
	      int[] commas = new int[8];
	      int[] vals = new int[9];

	      // Each line: 9 comma-separated values (two points, two widths, surface)
	      for(int row = 0; row < size; ++row) {
	         trackPoints[row] = new int[3];
	         trackTangents[row] = new int[3];
	         String line = (String)lines.elementAt(row);
	         // A line with fewer than nine fields leaves a -1 comma position, so substring throws;
	         // a non-integer field makes parseInt throw.
	         commas[0] = line.indexOf(',');

	         for(int ci = 1; ci < 8; ++ci) {
	            commas[ci] = line.indexOf(',', commas[ci - 1] + 1);
	         }

	         int pos = 0;
	         int k;
	         for(k = 0; k < 8; ++k) {
	            vals[k] = Integer.parseInt(line.substring(pos, commas[k]));
	            pos = commas[k] + 1;
	         }

	         vals[k] = Integer.parseInt(line.substring(pos));
	         // The second field is stored negated as z and the third as y, for points and tangents
	         // alike. Widths are scaled by 60.
	         trackPoints[row][0] = vals[0];
	         trackPoints[row][2] = -vals[1];
	         trackPoints[row][1] = vals[2];
	         trackTangents[row][0] = vals[3];
	         trackTangents[row][2] = -vals[4];
	         trackTangents[row][1] = vals[5];
	         leftWidths[row] = vals[6] * 60;
	         rightWidths[row] = vals[7] * 60;
	         surfaces[row] = (char)vals[8];
	      }

	   }
	}
