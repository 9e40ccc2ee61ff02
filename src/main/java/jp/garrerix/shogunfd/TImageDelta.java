/*
 * Manages one image layer in a scripted 2D scene on an Android canvas. The layer keeps resting
 * properties (file, position, scale, rotation, opacity, pivot, flags), queues of timed tweens, a
 * timed transition, a frame animation script and two snow particle effects. Script code sets
 * values through the public setters. Each frame, tick(currentTime) advances every effect into the
 * per-frame values and reports whether a redraw is needed. render(canvas) then draws from those
 * values, loading and mirroring bitmaps lazily, and clears the redraw flag, so tick must run
 * before render in each frame. getParam and setParam turn the resting state, and any looping or
 * unbounded effects, into a quoted comma-separated string and back, and the host Avg object
 * supplies screen size, camera, storage and the other layers.
 */
package jp.garrerix.shogunfd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps two sets of values: tStatus holds the resting values the script set, and tCurrent holds
 * what tick computed for this frame by layering tweens, offsets and transitions over them. When a
 * tween queue empties, tick copies the resting value back into tCurrent, so a value a tween
 * reached is kept only if the matching resting field was updated too.
 */
public class TImageDelta {
	/**
	 * Per-frame results written by tick and render. The origin, scale, rotate and opacity values
	 * come from tick, while left/top/right/bottom (the rounded screen box) and rx/ry (the rotation
	 * pivot in screen pixels) are filled in by render.
	 */
	class TCurrent {
		TFPoint origin = new TFPoint();
		int left;
		int top;
		int right;
		int bottom;
		float rx;
		float ry;
		TFPoint scale = new TFPoint();
		float rotate;
		int opacity;
		boolean visible;

		/**
		 * Resets the transform to neutral values: origin 0, scale 1, no rotation, fully opaque.
		 * The box, pivot and visible fields are left unchanged.
		 */
		private void initialize() {
			this.origin.x = 0;
			this.origin.y = 0;
			this.scale.x = 1;
			this.scale.y = 1;
			this.rotate = 0;
			this.opacity = 255;
		}
	}

	/**
	 * Resting state of the layer and the fields written by getParam. maskname and ownerId may be
	 * null, and snow selects a TSnow mode, where 0 turns it off.
	 */
	private class TStatus {
		String filename;
		String maskname;
		String ownerId;
		TPoint origin = new TPoint();
		TPoint center = new TPoint();
		TFPoint scale = new TFPoint();
		int rotate;
		int opacity;
		boolean camera;
		boolean shift;
		boolean topLeft;
		int level;
		int order;
		boolean ischaracter;
		int snow;
		int maskx;
		int masky;
		String blend;
		PorterDuff.Mode porterDuffMode;

		// 描画する必要があるかどうか
		boolean visible;

		/**
		 * Puts the neutral transform back and resets blend to src_over with its matching
		 * PorterDuff mode, so the stored name and the mode agree. The filename, level, order and
		 * flags are not touched.
		 */
		private void initialize() {
			this.origin.x = this.origin.y = 0;
			this.center.x = this.center.y = 0;
			this.scale.x = this.scale.y = 1;
			this.rotate = 0;
			this.opacity = 255;
			this.topLeft = false;
			this.snow = 0;
			this.masky = this.maskx = 0;
			this.blend = "src_over";
			this.porterDuffMode = PorterDuff.Mode.SRC_OVER;
			this.visible = false;
		}

		/**
		 * Restores state from a getParam string. Fields 0 to 18 are fixed values in getParam's
		 * order, and any later quoted fields rebuild effects as name:args. Tween effects are
		 * rebuilt with loop on, starting at avg.currentTime. It returns false and changes nothing
		 * when fewer than 9 fields are found.
		 */
		private boolean setParam(String param) {
			// 末尾が','でなければ','を追加
			if (param.charAt(param.length() - 1) != ',') {
				// A field is emitted only when a comma is reached, so the last field needs a
				// trailing comma to be collected.
				param += ",";
			}
			// '～'（シングルクォート）の内側の','は区切りとして扱わない
			int mark = 0;
			// anchor is the start of the current field, and mark counts quotes seen so far. An odd
			// count means the scan is inside a quoted field, where commas are kept. For example,
			// 'a,b',3, gives the two fields a,b and 3.
			int anchor = 0;
			ArrayList<String> temp = new ArrayList<String>();
			for (int i = 0; i < param.length(); i++) {
				if (param.charAt(i) == '\'') {
					mark++;
				} else if (mark % 2 == 0 && param.charAt(i) == ',') {
					int start = anchor;
					int end = i;
					// A field wrapped in quotes is stored without them, so 'move:0,0,5,5,100,1'
					// becomes move:0,0,5,5,100,1 before the effect parsing below.
					if (param.charAt(start) == '\'' && param.charAt(end - 1) == '\'') {
						start++;
						end--;
					}
					temp.add(param.substring(start, end));
					anchor = i + 1;
				}
			}
			// 想定外の入力の場合は無視する
			if (temp.size() < 9)
				return false;
			// 各パラメータを設定する
			setFilename(temp.get(0));
			// getParam writes a null maskname or ownerId as the text null, so this maps it back to
			// a real null.
			this.maskname = "null".equals(temp.get(1)) ? null : temp.get(1);
			this.ownerId = "null".equals(temp.get(2)) ? null : temp.get(2);
			this.origin.x = Integer.parseInt(temp.get(3));
			this.origin.y = Integer.parseInt(temp.get(4));
			this.center.x = Integer.parseInt(temp.get(5));
			this.center.y = Integer.parseInt(temp.get(6));
			this.scale.x = Float.parseFloat(temp.get(7));
			this.scale.y = Float.parseFloat(temp.get(8));
			this.rotate = Integer.parseInt(temp.get(9));
			this.opacity = Integer.parseInt(temp.get(10));
			this.level = Integer.parseInt(temp.get(11));
			this.order = Integer.parseInt(temp.get(12));
			// Boolean fields are true only for the exact lowercase text true. Anything else reads
			// as false.
			this.ischaracter = "true".equals(temp.get(13));
			this.camera = "true".equals(temp.get(14));
			this.shift = "true".equals(temp.get(15));
			this.topLeft = "true".equals(temp.get(16));
			// A positive snow mode also calls setSnow, which seeds the starting flakes right away
			// for any mode except 3.
			this.snow = Integer.parseInt(temp.get(17));
			if (this.snow > 0)
				TImageDelta.this.setSnow(this.snow);
			this.visible = "true".equals(temp.get(18));
			// 追加効果の開始時刻（現在時刻）
			long currentTime = avg.currentTime;
			// 20番目以降は追加効果の再生成用
			for (int i = 19; i < temp.size(); i++) {
				// The effect name comes before the first colon. For tween effects, each later
				// colon-separated part is one queued command.
				String[] part = temp.get(i).split(":");
				if ("move".equals(part[0])) {
					for (int j = 1; j < part.length; j++) {
						// Each move step is startX,startY,endX,endY,duration,accel, which chains
						// onto tMove through TAction.add.
						String[] commands = part[j].split(",");
						tMove.add(new TPoint(Integer.parseInt(commands[0]), Integer.parseInt(commands[1])),
								new TPoint(Integer.parseInt(commands[2]), Integer.parseInt(commands[3])),
								Integer.parseInt(commands[4]), currentTime, Integer.parseInt(commands[5]));
					}
					// Only looping tweens were saved, so the restored queue is set to loop as
					// well.
					tMove.loop = true;
				} else if ("amove".equals(part[0])) {
					// Each amove field becomes its own additive action with loop on, matching one
					// saved entry of tActionMove.
					TAction<TPoint> action = new TAction<TPoint>();
					for (int j = 1; j < part.length; j++) {
						String[] commands = part[j].split(",");
						action.add(new TPoint(Integer.parseInt(commands[0]), Integer.parseInt(commands[1])),
								new TPoint(Integer.parseInt(commands[2]), Integer.parseInt(commands[3])),
								Integer.parseInt(commands[4]), currentTime, Integer.parseInt(commands[5]));
					}
					action.loop = true;
					tActionMove.add(action);
				} else if ("scale".equals(part[0])) {
					for (int j = 1; j < part.length; j++) {
						// A scale step has the same six-value layout as move, but its four
						// coordinates are floats.
						String[] commands = part[j].split(",");
						tScale.add(new TFPoint(Float.parseFloat(commands[0]), Float.parseFloat(commands[1])),
								new TFPoint(Float.parseFloat(commands[2]), Float.parseFloat(commands[3])),
								Integer.parseInt(commands[4]), currentTime, Integer.parseInt(commands[5]));
					}
					tScale.loop = true;
				} else if ("opacity".equals(part[0])) {
					for (int j = 1; j < part.length; j++) {
						String[] commands = part[j].split(",");
						// Opacity and rotate steps have four values: start, end, duration and
						// accel.
						tOpacity.add(Integer.parseInt(commands[0]), Integer.parseInt(commands[1]),
								Integer.parseInt(commands[2]), currentTime, Integer.parseInt(commands[3]));
					}
					tOpacity.loop = true;
				} else if ("rotate".equals(part[0])) {
					for (int j = 1; j < part.length; j++) {
						String[] commands = part[j].split(",");
						tRotate.add(Integer.parseInt(commands[0]), Integer.parseInt(commands[1]),
								Integer.parseInt(commands[2]), currentTime, Integer.parseInt(commands[3]));
					}
					tRotate.loop = true;
				} else if ("anim".equals(part[0])) {
					// The anim record is split only at the first colon and then into at most four
					// parts: fileformat, interval, frame index, and the rest of the command list,
					// which may contain commas.
					part = temp.get(i).split(":", 2)[1].split(",", 4);
					tAnim = new TAnim(part[0], Integer.parseInt(part[1]), part[3]);
					// Continues the restored animation from its saved command index instead of
					// from the start.
					tAnim.restart(Integer.parseInt(part[2]));
				} else if ("shake".equals(part[0])) {
					String[] commands = part[1].split(",");
					// The saved shake gives vertical, horizontal, vinterval and hinterval. The
					// interval argument is passed as 0.
					tShake.set(Integer.parseInt(commands[0]), Integer.parseInt(commands[1]),
							Integer.parseInt(commands[2]), Integer.parseInt(commands[3]), 0, currentTime);
				} else if ("quake".equals(part[0])) {
					String[] commands = part[1].split(",");
					// The saved quake gives vertical, horizontal and interval. Its duration
					// argument is passed as 0.
					tQuake.set(Integer.parseInt(commands[0]), Integer.parseInt(commands[1]),
							Integer.parseInt(commands[2]), 0, currentTime);
				} else if ("mask".equals(part[0])) {
					String[] commands = part[1].split(",");
					// The mask record is a filename with an x and y offset, handed on to the
					// TImageMask.
					tImageMask.setMask(commands[0], Integer.parseInt(commands[1]), Integer.parseInt(commands[2]));
				} else if ("blend".equals(part[0])) {
					// setBlend sets both the stored blend name and the PorterDuff mode.
					setBlend(part[1]);
				} else if ("snow2".equals(part[0])) {
					String[] commands = part[1].split(",");
					// Rebuilds the snow2 field with mode, count, amplitude, vx, vy, vz and scale,
					// and generates new random particles.
					tSnow2.init(Integer.parseInt(commands[0]), Integer.parseInt(commands[1]),
							Integer.parseInt(commands[2]), Integer.parseInt(commands[3]), Integer.parseInt(commands[4]),
							Integer.parseInt(commands[5]), Float.parseFloat(commands[6]));
				}
			}
			// Effect names it does not recognise are skipped, and the call still counts as a
			// success.
			return true;
		}

		/**
		 * Builds the text that setParam reads back. The filename is quoted so commas inside it
		 * survive, every field ends with a comma, and each effect is a quoted name:args field.
		 */
		private String getParam() {
			String param = "'" + this.filename + "'," + this.maskname + "," + this.ownerId + "," + this.origin.x + ","
					+ this.origin.y + "," + this.center.x + "," + this.center.y + "," + this.scale.x + "," + this.scale.y
					+ "," + this.rotate + "," + this.opacity + "," + this.level + "," + this.order + ","
					+ this.ischaracter + "," + this.camera + "," + this.shift + "," + this.topLeft + "," + this.snow
					+ "," + this.visible + ",";
			// Only a tween queue that is running and set to loop is saved, and each command's
			// duration is rebuilt as endTime minus startTime. For example, a command from 2000 to
			// 3500 is written as 1500.
			if (tMove.isAction() && tMove.loop) {
				param += "'move";
				for (TAction<TPoint>.Command command : tMove.command) {
					param += ":" + command.start.x + "," + command.start.y + "," + command.end.x + "," + command.end.y
							+ "," + (command.endTime - command.startTime) + "," + command.accel;
				}
				param += "',";
			}
			// Every running, looping additive move is written as its own amove field. Finished or
			// non-looping ones are left out.
			for (TAction<TPoint> action : tActionMove) {
				if (action.isAction() && action.loop) {
					param += "'amove";
					for (TAction<TPoint>.Command command : action.command) {
						param += ":" + command.start.x + "," + command.start.y + "," + command.end.x + ","
								+ command.end.y + "," + (command.endTime - command.startTime) + "," + command.accel;
					}
					param += "',";
				}
			}
			if (tScale.isAction() && tScale.loop) {
				param += "'scale";
				for (TAction<TFPoint>.Command command : tScale.command) {
					param += ":" + command.start.x + "," + command.start.y + "," + command.end.x + "," + command.end.y
							+ "," + (command.endTime - command.startTime) + "," + command.accel;
				}
				param += "',";
			}
			if (tOpacity.isAction() && tOpacity.loop) {
				param += "'opacity";
				for (TAction<Integer>.Command command : tOpacity.command) {
					param += ":" + command.start + "," + command.end + "," + (command.endTime - command.startTime) + ","
							+ command.accel;
				}
				param += "',";
			}
			if (tRotate.isAction() && tRotate.loop) {
				param += "'rotate";
				for (TAction<Integer>.Command command : tRotate.command) {
					param += ":" + command.start + "," + command.end + "," + (command.endTime - command.startTime) + ","
							+ command.accel;
				}
				param += "',";
			}
			// An active frame animation is saved with its current command index so it can resume
			// where it was.
			if (tAnim != null) {
				param += "'anim:" + tAnim.fileformat + "," + tAnim.interval + "," + tAnim.index + "," + tAnim.params
						+ "',";
			}
			// Shake and quake are saved only when their start and end times are equal.
			if (tShake.isAction() && tShake.startTime == tShake.endTime) {
				param += "'shake:" + tShake.vertical + "," + tShake.horizontal + "," + tShake.vinterval + ","
						+ tShake.hinterval + "',";
			}
			if (tQuake.isAction() && tQuake.startTime == tQuake.endTime) {
				param += "'quake:" + tQuake.vertical + "," + tQuake.horizontal + "," + tQuake.interval + "',";
			}
			// TImageMask returns the mask arguments, or null when there is no mask, and this
			// method wraps them in a quoted field.
			String maskparam = tImageMask.getSaveParam();
			if (maskparam != null) {
				param += "'mask:" + maskparam + "',";
			}
			// The blend field is always written, even when it is the default src_over.
			param += "'blend:" + this.blend + "',";
			// Unlike the mask, TSnow2 returns its field already quoted and comma-terminated, so it
			// is appended as is.
			maskparam = tSnow2.getSaveParam();
			if (maskparam != null) {
				param += maskparam;
			}
			return param;
		}

		private void setFilename(String filename) {
			this.filename = filename;
		}
	}

	/**
	 * A queue of timed tween steps from start to end. Only the first command is active, and
	 * looping rotates finished commands to the back with their times moved forward, so a loop
	 * keeps playing without rebuilding the queue.
	 */
	private class TAction<T> {
		/**
		 * A single step. accel picks the easing: 0 or 1 is linear, a positive k uses t^k (starts
		 * slow), and a negative k uses 1-(1-t)^|k| (ends slow).
		 */
		private class Command {
			T start;
			T end;
			long startTime;
			long endTime;
			int accel;

			Command(T start, T end, long startTime, long endTime, int accel) {
				this.start = start;
				this.end = end;
				this.startTime = startTime;
				this.endTime = endTime;
				this.accel = accel;
			}
		}

		/**
		 * Ordered by time, and each command's startTime equals the previous command's endTime.
		 */
		private List<Command> command;
		/**
		 * When true, next() puts finished commands back at the end of the queue instead of
		 * dropping them.
		 */
		private boolean loop;

		TAction() {
			this.command = new ArrayList<Command>();
		}

		/**
		 * For example, adding durations of 1000 and 500 at currentTime 0 queues the steps 0–1000
		 * and 1000–1500.
		 */
		private void add(T start, T end, int time, long currentTime, int accel) {
			// 既存のコマンドがあれば、その終了時刻から続ける
			long startTime = currentTime;
			// A new command chains after the last queued command, so the caller's currentTime
			// matters only when the queue is empty.
			if (this.command.size() != 0)
				startTime = this.command.get(this.command.size() - 1).endTime;
			this.command.add(new Command(start, end, startTime, startTime + time, accel));
		}

		/**
		 * Returns the active (first) command, or null when the queue is empty.
		 */
		private Command get() {
			if (this.command.size() == 0)
				return null;
			return this.command.get(0);
		}

		/**
		 * The end of the last command is the value where the next chained tween should begin.
		 */
		private Command getLast() {
			if (this.command.size() == 0)
				return null;
			return this.command.get(this.command.size() - 1);
		}

		/**
		 * Moves past the active command. With loop on, the finished command is moved forward by
		 * the length of one full cycle and appended.
		 */
		private void next() {
			if (this.command.size() == 0)
				return;

			Command first = this.command.get(0);
			this.command.remove(0);

			if (this.loop) {
				long time;
				// The cycle length is from the first command's start to the last remaining
				// command's end. For example, with A at 0–1000 and B at 1000–3000, A is moved by
				// 3000 to 3000–4000.
				if (this.command.size() != 0)
					time = this.command.get(this.command.size() - 1).endTime - first.startTime;
				else
					time = first.endTime - first.startTime;

				// Moving both times by the same amount keeps the command's duration.
				first.startTime += time;
				first.endTime += time;
				this.command.add(first);
			}
		}

		/**
		 * Moves the whole queue in time so the first command starts at currentTime, while keeping
		 * all gaps. tick uses this to stop a looped tween from running through many missed cycles.
		 * It needs a non-empty queue.
		 */
		private void refresh(long currentTime) {
			long diff = currentTime - this.command.get(0).startTime;
			for (TAction<T>.Command command : this.command) {
				command.startTime += diff;
				command.endTime += diff;
			}
		}

		/**
		 * Also turns looping off, so a queue reused after clear does not loop unless loop is set
		 * again.
		 */
		private void clear() {
			this.command.clear();
			this.loop = false;
		}

		private boolean isAction() {
			return (this.command.size() != 0);
		}
	}

	/**
	 * One snow particle. It moves along a straight line at a fixed angle from (sx, sy), and mode
	 * sets its start values, size, fade and exit rule. It keeps its own time from SystemClock,
	 * separate from the scene time passed to tick.
	 */
	private class TSnow {
		private int mode;
		private int x;
		private int y;
		private int liveTime;
		private int delayTime;
		private int currentLength;
		private int maxLength;
		private int angle;
		private int currentTime;
		private int maxTime;
		private int sx;
		private int sy;
		private int r;
		private int alpha;
		private long lastTime;
		private int rotate;
		private float baseSize;
		private float size;
		private float scale;
		private int rotateDir;
		private float scaleCount;

		/**
		 * time sets lastTime. If it lies in the past, the first tick moves the flake forward by
		 * that gap, which setSnow uses to start flakes already part way down.
		 */
		TSnow(int mode, long time) {
			this.mode = mode;
			this.lastTime = time;
			// Mode 1 falls straight down (angle 90) from just above a random x, with a side sway
			// applied in tick.
			if (mode == 1) {
				// 初期化処理（mode=1）
				this.sx = (int) (Math.random() * avg.tScreenStatus.canvasWidth);
				this.sy = -50;
				this.angle = 90;
				this.maxLength = 600;
				this.alpha = 128 + 64;
				this.delayTime = 0;
				// liveTime is a random multiple of 2000 from 8000 to 26000 ms.
				this.liveTime = (((int) (Math.random() * 10) + 4) * 2000);
				this.currentTime = (((int) (Math.random() * 5) + 5) * 2000);
				this.maxTime = this.currentTime;
				// maxTime is between 10000 and 18000, so size goes from 1.0 down to 0.6. Flakes
				// that fall slower are drawn smaller.
				this.size = 0.5f + 1f - (float) maxTime / 20000;
				// r is the sway phase in degrees, taken from the spawn time so flakes do not sway
				// in step.
				this.r = (int) time % 360;
			} else if (mode == 2) {
				// 初期化処理（mode=2）
				this.sx = 400;
				this.sy = 100;
				this.angle = (int) (Math.random() * 360);
				this.maxLength = 1500;
				this.alpha = 0;
				// Modes 2 and 3 start fully transparent and wait 1 to 2 seconds, fading in during
				// their last second of delay.
				this.delayTime = (int) (1000 + Math.random() * 1000);
				this.liveTime = (((int) (Math.random() * 10) + 4) * 1000);
				// Mode 2 goes outward in a random direction from a fixed point. Its baseSize runs
				// from 0.75 to 1.15 for travel times of 20000 to 28000 ms.
				this.currentTime = (((int) (Math.random() * 5) + 10) * 2000);
				this.maxTime = this.currentTime;
				this.baseSize = (float) (currentTime - 5000) / 20000;
				this.size = baseSize;
			} else if (mode == 3) {
				// 初期化処理（mode=3）
				this.sx = 960;
				this.sy = 0;
				// Mode 3 moves from a fixed point toward the lower left at 110 to 180 degrees and
				// spins in a random direction. Its baseSize stays 0, so tick sets its size to just
				// the fraction of the path it has covered.
				this.angle = 110 + (int) (Math.random() * 70);
				this.maxLength = 1500;
				this.alpha = 0;
				this.delayTime = (int) (1000 + Math.random() * 1000);
				this.liveTime = 60000;
				this.currentTime = (((int) (Math.random() * 5) + 4) * 2000);
				this.maxTime = currentTime;
				this.size = 1f - (float) maxTime / 10000 + 0.5f;
				this.rotate = (int) (Math.random() * 360);
				// Gives -1 or +1, the rotation step in degrees per tick.
				this.rotateDir = (int) (Math.random() * 2) * 2 - 1;

			} else if (mode == 4) {
				// 初期化処理（mode=4）
				this.sx = (int) (Math.random() * avg.tScreenStatus.canvasWidth);
				this.sy = -50;
				this.angle = 90;
				this.maxLength = 600;
				this.alpha = 128 + 64;
				this.delayTime = 0;
				this.liveTime = (((int) (Math.random() * 10) + 4) * 2000);
				this.currentTime = (((int) (Math.random() * 5) + 5) * 2000);
				this.maxTime = this.currentTime;
				this.size = 0.5f + 1f - (float) maxTime / 20000;
				this.r = (int) time % 360;
				// Mode 4 matches mode 1 but also drifts right and pulses in width through
				// scaleCount, which feeds scale.
				this.scaleCount = 0;
			}
		}

		// 位置を更新し、表示を続ける場合はtrueを返す
		boolean tick() {
			long time = SystemClock.uptimeMillis();
			// Time since the previous tick in ms. All the countdowns below are reduced by this
			// amount.
			int diff = (int) (time - this.lastTime);
			this.lastTime = time;
			this.liveTime -= diff;
			this.currentTime -= diff;

			this.delayTime -= diff;

			// The sway phase moves forward 1 degree per 10 ms.
			this.r += diff / 10;

			// While delayTime is between 1 and 999 ms, alpha rises from 0 toward 128. For example,
			// 500 ms left gives alpha 64.
			if (this.delayTime > 0) {
				int alphaDelay = 1000 - this.delayTime;
				if (alphaDelay > 0)
					this.alpha = alphaDelay * 128 / 1000;
			}

			// A flake past its lifetime is removed. During its last second, alpha fades from 128
			// to 0, so 500 ms left gives 64.
			if (this.liveTime < 0) {
				this.alpha = 0;
				return false;
			} else if (this.liveTime < 1000) {
				this.alpha = this.liveTime * 128 / 1000;
			}
			// Distance covered is maxLength times the elapsed fraction. For example, maxLength
			// 600, maxTime 10000 and currentTime 5000 give 300. Once currentTime goes below 0, the
			// flake keeps moving past maxLength.
			this.currentLength = this.maxLength * (this.maxTime - this.currentTime) / this.maxTime;
			// Angles are in degrees on screen axes, so 90 points down. A mode 1 flake starting at
			// y -50 is at y 250 after 300 px of travel.
			this.x = (int) (Math.cos(Math.toRadians(this.angle)) * this.currentLength) + sx;
			this.y = (int) (Math.sin(Math.toRadians(this.angle)) * this.currentLength) + sy;

			if (this.mode == 1) {
				if (this.y > avg.tScreenStatus.canvasHeight)
					return false;
				// Adds a side sway of up to 10 px that follows half the phase r.
				this.x += (int) (Math.sin(Math.toRadians(this.r / 2)) * 10);
			} else if (this.mode == 2) {
				// Mode 2 ends once the flake leaves the canvas on any side, with a 30 px margin at
				// the top and left.
				if (this.x < -30 || this.x > avg.tScreenStatus.canvasWidth || this.y < -30
						|| this.y > avg.tScreenStatus.canvasHeight)
					return false;
				this.size = baseSize + (float) (this.currentLength) / this.maxLength;
			} else if (this.mode == 3) {
				if (this.x < -30 || this.y > avg.tScreenStatus.canvasHeight)
					return false;
				this.size = baseSize + (float) (this.currentLength) / this.maxLength;
				this.rotate += this.rotateDir;
			} else if (this.mode == 4) {
				if (this.y > avg.tScreenStatus.canvasHeight)
					return false;
				this.x += (int) (Math.sin(Math.toRadians(this.r / 2)) * 10);
				// Moves mode 4's start point right by 1 px every tick, so it drifts by frame count
				// rather than by elapsed time.
				this.sx += 1;
				// scaleCount goes up by one degree per tick, so scale swings between 1 and -1 once
				// every 360 ticks.
				this.scale = (float) Math.cos(Math.toRadians(this.scaleCount));
				this.scaleCount += 1;
			}
			return true;
		}
	}

	/**
	 * A one-off transition from a named preset. Each animated channel runs linearly from
	 * currentTime to endTime. tick adds the position offsets onto the layer, multiplies the scale,
	 * and replaces the opacity while it runs.
	 */
	private class TTrans {
		/**
		 * One interpolated float channel with the same easing rules as TAction's commands.
		 */
		private class Act {
			float start;
			float end;
			long startTime;
			long endTime;
			int accel;

			Act(float start, float end, long startTime, long endTime, int accel) {
				this.start = start;
				this.end = end;
				this.startTime = startTime;
				this.endTime = endTime;
				this.accel = accel;
			}

			/**
			 * After endTime it returns end. For example, linear from 0 to 100 over 1000 ms returns
			 * 50 at 500 ms.
			 */
			private float get(long currentTime) {
				if (currentTime >= this.endTime)
					return this.end;
				float total = this.endTime - this.startTime;
				float current = currentTime - this.startTime;
				float r;
				if (this.accel == 1 || this.accel == 0) {
					r = current / total;
				} else if (this.accel > 0) {
					r = (float) Math.pow(current / total, this.accel);
				} else {
					r = 1 - (float) Math.pow(1 - current / total, Math.abs(this.accel));
				}
				return this.start + (this.end - this.start) * r;
			}
		}

		/**
		 * A null channel means the preset does not change it, and tick then leaves that value
		 * alone.
		 */
		Act x;
		Act y;
		Act sx;
		Act sy;
		Act o;
		/**
		 * The end time shared by all channels. tick drops the transition once currentTime reaches
		 * it.
		 */
		long endTime;

		TTrans(TScript.TTransParams params, int time, long currentTime, float moveRate) {
			// A negative time falls back to the preset duration. Only position offsets are
			// multiplied by moveRate. Only values whose start and end differ get an Act; the
			// others stay null.
			this.endTime = (time >= 0 ? time : params.time) + currentTime;
			if (params.startx != params.endx)
				this.x = new Act(params.startx * moveRate, params.endx * moveRate, currentTime, this.endTime, 0);
			if (params.starty != params.endy)
				this.y = new Act(params.starty * moveRate, params.endy * moveRate, currentTime, this.endTime, 0);
			if (params.startscalex != params.endscalex)
				this.sx = new Act(params.startscalex, params.endscalex, currentTime, this.endTime, 0);
			if (params.startscaley != params.endscaley)
				this.sy = new Act(params.startscaley, params.endscaley, currentTime, this.endTime, 0);
			if (params.startopacity != params.endopacity)
				this.o = new Act(params.startopacity, params.endopacity, currentTime, this.endTime, 0);
		}

		/**
		 * Returns true once currentTime reaches endTime.
		 */
		private boolean isFinish(long currentTime) {
			return (currentTime >= this.endTime);
		}
	}

	/**
	 * Runs a small frame-animation script from a comma-separated command list. Commands are: a
	 * number, which shows frame fileformat with that number; '.', which waits one step; ':label';
	 * '>label', which jumps; '?flag`value`label', which jumps when a local flag equals the value;
	 * '/', which ends the animation and deletes the layer; and '-', which ends the animation.
	 */
	private class TAnim {
		String fileformat;
		int interval;
		String params;
		String[] coms;
		int index;
		long lastTime;
		int remainTime;

		/**
		 * coms is parsed once from params, and params is kept unchanged so getParam can save the
		 * script again.
		 */
		TAnim(String fileformat, int interval, String params) {
			this.fileformat = fileformat;
			this.interval = interval;
			this.params = params;
			// -1 marks that no tick has run yet. The first tick only records the time.
			this.lastTime = -1;
			this.remainTime = 0;
			this.coms = params.split(",");
			this.index = 0;
		}

		/**
		 * Runs one command group per whole interval that has passed, and the leftover time carries
		 * into the next call. For example, interval 100 and 250 ms elapsed run two groups and keep
		 * 50 ms. It returns the last frame filename produced, "/" or "-", or null when no frame
		 * changed.
		 */
		String tick(long currentTime) {
			String filename = null;
			if (this.lastTime == -1) {
				this.lastTime = currentTime;
				return null;
			}
			// remainTime is added so time left over from the last call is not lost.
			int fromLast = (int) (currentTime - this.lastTime) + this.remainTime;
			int moves = fromLast / this.interval;
			for (int i = 0; i < moves; i++) {
				// A group goes through labels and jumps until it reaches a wait or a frame, so
				// label commands take no time.
				loop: for (;;) {
					String com = this.coms[this.index++];
					switch (com.charAt(0)) {
					// '.' uses up the step without changing the frame.
					case '.':
						break loop;
					case '?':
						// The flag number, the value to compare and the target label are separated
						// by backticks.
						String[] params = com.substring(1).split("`");
						if (avg.localdata.flags.getLocalFlag(TF.strToInt(params[0])) == TF.strToInt(params[1]))
							jump(params[2]);
						continue loop;
					case '>':
						jump(com.substring(1));
						continue loop;
					// A label is only a jump target and is skipped when reached in order.
					case ':':
						continue loop;
					// '/' and '-' return at once. lastTime and remainTime are not updated, because
					// tick drops the animation for both.
					case '/':
						return "/";
					case '-':
						return "-";
					default:
						// The number is passed through TF.strToInt and formatted into fileformat
						// to get the frame's filename.
						filename = String.format(this.fileformat, TF.strToInt(com));
						break loop;
					}
				}
			}
			// Keeps the part of the elapsed time that did not make a full interval.
			this.remainTime = fromLast - (this.interval * moves);
			this.lastTime = currentTime;
			return filename;
		}

		/**
		 * Runs next from just after the first ':target' label. If the label is not found, the
		 * index stays as it is.
		 */
		void jump(String target) {
			for (int i = 0; i < this.coms.length; i++) {
				if (':' == this.coms[i].charAt(0) && target.equals(this.coms[i].substring(1))) {
					this.index = i + 1;
					return;
				}
			}
		}

		/**
		 * Returns the filename of the last numbered frame in the list, so a stopped animation
		 * shows its final frame, or null if there is none.
		 */
		String stop() {
			for (int i = this.coms.length - 1; i >= 0; i--) {
				char c = this.coms[i].charAt(0);
				if (c >= '0' && c <= '9') {
					return String.format(this.fileformat, TF.strToInt(this.coms[i]));
				}
			}
			return null;
		}

		/**
		 * Sets the command index to run next, as used when restoring a saved animation.
		 */
		void restart(int index) {
			this.index = index;
		}
	}

	/**
	 * A screen-wide field of particles drawn from the layer image. Each particle falls, drifts
	 * sideways, swings and can spin around its vertical axis, which narrows the drawn width. It
	 * uses the mirrored image drawable2 when the back is showing, and reuses particles that leave
	 * the screen.
	 */
	private class TSnow2 {
		/**
		 * x and y are the top-centre position. z is the spin angle in degrees. cos is the swing
		 * phase in degrees, and amplitude is this particle's swing width.
		 */
		private class Snow2Item {
			float x;
			float y;
			float xspeed;
			float yspeed;
			float zspeed;
			float z;
			float cos;
			float amplitude;
		}

		/**
		 * mode above 0 turns the effect on. tick and render use it, and getSaveParam saves it.
		 */
		private int mode;
		private int count;
		private int amplitude;
		private int vx;
		private int vy;
		private int vz;
		private float scale;
		private long lastTime;

		/**
		 * Rebuilt by init.
		 */
		private List<Snow2Item> list = new ArrayList<Snow2Item>();

		/**
		 * Replaces all particles with count new ones. A velocity of 0 keeps the matching speed
		 * (and spin start) at exactly 0, and a non-zero velocity gets a random extra amount
		 * between 0 and 1.
		 */
		void init(int mode, int count, int amplitude, int vx, int vy, int vz, float scale) {
			this.mode = mode;
			this.count = count;
			this.amplitude = amplitude;
			this.vx = vx;
			this.vy = vy;
			this.vz = vz;
			this.scale = scale;

			list.clear();
			for (int i = 0; i < count; i++) {
				Snow2Item snow = new Snow2Item();
				// Each particle's swing is the base amplitude plus up to a quarter more.
				snow.amplitude = amplitude + (float) ((Math.random() * amplitude) / 4);
				// x starts between -canvasWidth/2 and canvasWidth, so particles drifting right can
				// come in from the left.
				snow.x = (float) (Math.random() * avg.tScreenStatus.canvasWidth * 1.5
						- avg.tScreenStatus.canvasWidth / 2);
				// y starts within one screen height above the top, so particles come in over time
				// instead of appearing on screen at once.
				snow.y = (float) (Math.random() * avg.tScreenStatus.canvasHeight - avg.tScreenStatus.canvasHeight);
				snow.z = vz != 0 ? (float) (Math.random() * 360) : 0;
				snow.xspeed = vx != 0 ? vx + (float) (Math.random()) : 0;
				snow.yspeed = vy != 0 ? vy + (float) (Math.random()) : 0;
				snow.zspeed = vz != 0 ? vz + (float) (Math.random()) : 0;
				snow.cos = (float) (Math.random() * 360);
				list.add(snow);
			}
			// Sets the time that render's first step is measured from.
			this.lastTime = SystemClock.uptimeMillis();
		}

		/**
		 * Moves and draws every particle in one pass, using real elapsed time. Speeds are in
		 * pixels per 100 ms, so vy 3 over 50 ms moves 1.5 px. It needs drawable, and drawable2
		 * whenever a particle faces backward.
		 */
		void render(Canvas canvas) {
			// Time comes from SystemClock, not from the scene time passed to tick.
			long time = SystemClock.uptimeMillis();
			int diff = (int) (time - this.lastTime);
			this.lastTime = time;
			// Anti-aliasing is turned off on both drawables before the particles are drawn.
			drawable.setAntiAlias(false);
			drawable2.setAntiAlias(false);
			for (Snow2Item snow : list) {
				snow.x += snow.xspeed * diff / 100;
				snow.y += snow.yspeed * diff / 100;
				snow.z += snow.zspeed * diff / 100;
				// 回転（z）に応じて横幅を縮め、裏向きのときは反転画像を使う
				float xs = (float) Math.cos(Math.toRadians((int) snow.z));
				// At a spin of 60 degrees, cos is 0.5, so an image 40 px wide at scale 1 is drawn
				// 20 px wide around centerx.
				float halfWidth = image.getWidth() * Math.abs(xs) / 2 * this.scale;
				float height = image.getHeight() * this.scale;
				float swing = 0;
				// The swing phase moves forward 2 to 4 degrees each frame, by frame count and not
				// by time.
				if (this.amplitude != 0)
					swing = snow.amplitude * (float) Math.cos(Math.toRadians(snow.cos += (float) Math.random() * 2 + 2));
				float centerx = swing + snow.x;

				int left = Math.round(centerx - halfWidth);
				int top = Math.round(snow.y);
				int right = Math.round(centerx + halfWidth);
				int bottom = Math.round(snow.y + height);
				// A cosine of zero or more means the front faces the viewer. Otherwise the
				// mirrored bitmap is drawn.
				if (xs >= 0) {
					drawable.setBounds(left, top, right, bottom);
					drawable.draw(canvas);
				} else {
					drawable2.setBounds(left, top, right, bottom);
					drawable2.draw(canvas);
				}
				// A particle that has left past the right edge or the bottom is sent back to just
				// above the top at a new x.
				if (snow.x > avg.tScreenStatus.canvasWidth + image.getWidth() / 2 || snow.y > avg.tScreenStatus.canvasHeight) {
					// maxWidth is how far a particle drifts sideways while falling one screen
					// height. For example, a height of 540, yspeed 3 and xspeed 1 give 180.
					int maxWidth = (int) (avg.tScreenStatus.canvasHeight / snow.yspeed * snow.xspeed);
					// The new x is picked from a range moved left by maxWidth and one image width,
					// so a particle drifting right can cross the whole screen before it leaves.
					snow.x = (float) (Math.random() * (avg.tScreenStatus.canvasWidth + maxWidth)) - image.getWidth()
							- maxWidth;
					snow.y = -image.getHeight();
				}
			}
		}

		/**
		 * Returns the quoted, comma-terminated snow2 field for getParam, or null when the effect
		 * is off.
		 */
		String getSaveParam() {
			if (this.mode > 0)
				return "'snow2:" + this.mode + "," + this.count + "," + this.amplitude + "," + this.vx + "," + this.vy
						+ "," + this.vz + "," + this.scale + "',";
			else
				return null;
		}
	}

	/**
	 * Resting values that the setters change and getParam saves.
	 */
	private TStatus tStatus = new TStatus();
	/**
	 * Values computed by tick and read by render. Other layers read its origin through ownerId.
	 */
	private TCurrent tCurrent = new TCurrent();
	/**
	 * Moves that set the absolute position. tick interpolates the origin from these.
	 */
	private TAction<TPoint> tMove = new TAction<TPoint>();
	/**
	 * Extra moves that start at (0,0), whose offsets tick adds onto the position. Each is removed
	 * once its queue empties.
	 */
	private final List<TAction<TPoint>> tActionMove = new ArrayList<TAction<TPoint>>();
	/**
	 * Used by tick to collect finished actions so they can be removed after the loop instead of
	 * while iterating tActionMove.
	 */
	private final List<TAction<TPoint>> tActionMoveRemoveList = new ArrayList<TAction<TPoint>>();
	private TAction<TFPoint> tScale = new TAction<TFPoint>();
	private TAction<Integer> tRotate = new TAction<Integer>();
	private TAction<Integer> tOpacity = new TAction<Integer>();
	private TShake tShake = new TShake();
	private TQuake tQuake = new TQuake();
	private List<TSnow> snowList = new ArrayList<TSnow>();
	private TTrans tTrans;
	private TAnim tAnim;
	private TSnow2 tSnow2 = new TSnow2();
	/**
	 * Created in the constructor with the Avg host. It draws the layer when isMaskUse is true and
	 * has its own save data.
	 */
	private TImageMask tImageMask;

	/**
	 * drawable wraps image. Both are dropped together by imageRecycle and created again by
	 * loadImage, checkImage or capture.
	 */
	private BitmapDrawable drawable;
	private Bitmap image;
	/**
	 * The layer composited through the mask file's blue channel. It is built once in render and
	 * reused until imageRecycle drops it.
	 */
	private BitmapDrawable maskdrawable;
	private Bitmap maskimage;

	/**
	 * The current mirroring of image on each axis, either 1 or -1. checkImage compares these with
	 * the sign of the scale.
	 */
	private float matrixx;
	private float matrixy;
	/**
	 * A horizontally mirrored copy of image. loadImage creates it only when snow2 is on, and snow2
	 * uses it for particles facing backward.
	 */
	private BitmapDrawable drawable2;
	private Bitmap image2;

	/**
	 * Set by setAfterDelete when opacity is not yet 0. tick then deletes the layer once an opacity
	 * tween ends with a resting opacity of 0.
	 */
	private boolean afterDelete;

	/**
	 * Set when anything visible changes. tick returns it and render clears it.
	 */
	private boolean renewFlag;
	/**
	 * Half the canvas size when the layer was created, used as the screen point that position 0,0
	 * maps to.
	 */
	private final float centerX;
	private final float centerY;
	private String layerId;
	private Avg avg;

	/**
	 * context has to be the Avg activity, because screen size, camera, storage and other layers
	 * all come from it.
	 */
	public TImageDelta(Context context, String layerId) {
		this.avg = (Avg) context;
		this.layerId = layerId;
		// The mask helper has to exist before initialize, which calls clear on it.
		this.tImageMask = new TImageMask(this.avg);
		initialize();
		centerX = avg.tScreenStatus.canvasWidth / 2;
		centerY = avg.tScreenStatus.canvasHeight / 2;
	}

	/**
	 * Frees the bitmaps and brings the resting state and all tween, shake, quake and mask state
	 * back to defaults. tTrans, tAnim and the snow effects are left as they are.
	 */
	private void initialize() {
		imageRecycleAll();
		tStatus.initialize();
		tCurrent.initialize();

		tMove.clear();
		tActionMove.clear();
		tScale.clear();
		tRotate.clear();
		tOpacity.clear();
		tShake.clear();
		tQuake.clear();
		tImageMask.clear();
		afterDelete = false;
		renewFlag = false;
	}

	/**
	 * Asks for a redraw only when visibility really changes.
	 */
	public void setVisible(boolean visible) {
		if (tStatus.visible != visible)
			renewFlag = true;
		tStatus.visible = visible;
	}

	/**
	 * Hides the layer, asking for a redraw only if it was visible before.
	 */
	public void setHide() {
		if (tStatus.visible)
			renewFlag = true;
		tStatus.visible = false;
	}

	/**
	 * Moves every effect forward to currentTime, in this order: absolute move, additive moves,
	 * shake, quake, scale, rotate, opacity, transition, frame animation, snow. Later steps add to
	 * or replace the values of earlier ones. Returns true when the layer needs redrawing.
	 */
	public boolean tick(long currentTime) {
		TAction<?>.Command command;
		// Skips past every command that has finished, then interpolates the first unfinished one.
		// A looping queue never empties here, because next puts each finished command back.
		while (tMove.isAction()) {
			command = tMove.get();
			if (currentTime >= command.endTime) {
				tMove.next();
				// If the looped queue's next command started more than 10 seconds ago, as after a
				// long pause, the queue is moved to start now instead of catching up.
				if (tMove.loop && tMove.get().startTime + 10000 < currentTime)
					tMove.refresh(currentTime);
				renewFlag = true;
			} else {
				float total = command.endTime - command.startTime;
				float current = currentTime - command.startTime;
				float r;
				// For example, with start x 0, end x 100 and halfway through: accel 0 or 1 gives x
				// 50, accel 2 gives r 0.25 and x 25, and accel -2 gives r 0.75 and x 75.
				if (command.accel == 1 || command.accel == 0) {
					r = current / total;
				} else if (command.accel > 0) {
					r = (float) Math.pow(current / total, command.accel);
				} else {
					r = 1 - (float) Math.pow(1 - current / total, Math.abs(command.accel));
				}
				tCurrent.origin.x = Math.round(((TPoint) (command.start)).x
						+ (((TPoint) (command.end)).x - ((TPoint) (command.start)).x) * r);
				tCurrent.origin.y = Math.round(((TPoint) (command.start)).y
						+ (((TPoint) (command.end)).y - ((TPoint) (command.start)).y) * r);
				renewFlag = true;
				break;
			}
		}
		// With no move running, the position goes back to the resting origin. A move started with
		// its flag off therefore jumps back there when it ends.
		if (tMove.isAction() == false) {
			tCurrent.origin.x = tStatus.origin.x;
			tCurrent.origin.y = tStatus.origin.y;
		}

		// Additive moves are applied after the base position is set, so their offsets stack on it,
		// and on each other when more than one is running.
		if (tActionMove.size() > 0) {
			tActionMoveRemoveList.clear();
			for (TAction<TPoint> action : tActionMove) {
				while (action.isAction()) {
					command = action.get();
					if (currentTime >= command.endTime) {
						action.next();
						if (action.loop && action.get().startTime + 10000 < currentTime)
							action.refresh(currentTime);
						renewFlag = true;
					} else {
						float total = command.endTime - command.startTime;
						float current = currentTime - command.startTime;
						float r;
						if (command.accel == 1 || command.accel == 0) {
							r = current / total;
						} else if (command.accel > 0) {
							r = (float) Math.pow(current / total, command.accel);
						} else {
							r = 1 - (float) Math.pow(1 - current / total, Math.abs(command.accel));
						}
						// The interpolated offset is added, not assigned. A finished action adds
						// nothing, so its last offset does not stay.
						tCurrent.origin.x += Math.round(((TPoint) (command.start)).x
								+ (((TPoint) (command.end)).x - ((TPoint) (command.start)).x) * r);
						tCurrent.origin.y += Math.round(((TPoint) (command.start)).y
								+ (((TPoint) (command.end)).y - ((TPoint) (command.start)).y) * r);
						renewFlag = true;
						break;
					}
				}
				if (action.isAction() == false)
					tActionMoveRemoveList.add(action);
			}
			// Removing after the loop avoids changing tActionMove while it is being iterated.
			for (TAction<TPoint> remove : tActionMoveRemoveList) {
				tActionMove.remove(remove);
			}
			tActionMoveRemoveList.clear();
		}

		// Shake and then quake offsets are added to the position when TShake or TQuake returns a
		// point for this time.
		TPoint point = tShake.get(currentTime);
		if (point != null) {
			tCurrent.origin.x += point.x;
			tCurrent.origin.y += point.y;
			renewFlag = true;
		}
		point = tQuake.get(currentTime);
		if (point != null) {
			tCurrent.origin.x += point.x;
			tCurrent.origin.y += point.y;
			renewFlag = true;
		}
		// Works like the move queue, but interpolates scale as floats with no rounding.
		while (tScale.isAction()) {
			command = tScale.get();
			if (currentTime >= command.endTime) {
				tScale.next();
				if (tScale.loop && tScale.get().startTime + 10000 < currentTime)
					tScale.refresh(currentTime);
				renewFlag = true;
			} else {
				float total = command.endTime - command.startTime;
				float current = currentTime - command.startTime;
				float r;
				if (command.accel == 1 || command.accel == 0) {
					r = current / total;
				} else if (command.accel > 0) {
					r = (float) Math.pow(current / total, command.accel);
				} else {
					r = 1 - (float) Math.pow(1 - current / total, Math.abs(command.accel));
				}
				tCurrent.scale.x = ((TFPoint) (command.start)).x
						+ (((TFPoint) (command.end)).x - ((TFPoint) (command.start)).x) * r;
				tCurrent.scale.y = ((TFPoint) (command.start)).y
						+ (((TFPoint) (command.end)).y - ((TFPoint) (command.start)).y) * r;
				renewFlag = true;
				break;
			}
		}
		// Without a scale tween, the scale goes back to the resting value.
		if (tScale.isAction() == false) {
			tCurrent.scale.x = tStatus.scale.x;
			tCurrent.scale.y = tStatus.scale.y;
		}

		// The rotation angle is interpolated the same way. tCurrent.rotate holds the fraction, and
		// stopRotate later cuts it to an int.
		while (tRotate.isAction()) {
			command = tRotate.get();
			if (currentTime >= command.endTime) {
				tRotate.next();
				if (tRotate.loop && tRotate.get().startTime + 10000 < currentTime)
					tRotate.refresh(currentTime);
				renewFlag = true;
			} else {
				float total = command.endTime - command.startTime;
				float current = currentTime - command.startTime;
				float r;
				if (command.accel == 1 || command.accel == 0) {
					r = current / total;
				} else if (command.accel > 0) {
					r = (float) Math.pow(current / total, command.accel);
				} else {
					r = 1 - (float) Math.pow(1 - current / total, Math.abs(command.accel));
				}
				tCurrent.rotate = (Integer) (command.start) + ((Integer) (command.end) - (Integer) (command.start))
						* r;
				renewFlag = true;
				break;
			}
		}
		if (tRotate.isAction() == false) {
			tCurrent.rotate = tStatus.rotate;
		}

		// Opacity is interpolated the same way and rounded. For example, going from 255 to 0 with
		// linear easing gives 128 at the halfway point.
		while (tOpacity.isAction()) {
			command = tOpacity.get();
			if (currentTime >= command.endTime) {
				tOpacity.next();
				if (tOpacity.loop && tOpacity.get().startTime + 10000 < currentTime)
					tOpacity.refresh(currentTime);
				renewFlag = true;
				// Deletes the layer after a fade when setAfterDelete was called, the tween queue
				// has emptied, and the resting opacity is 0.
				if (afterDelete && !tOpacity.isAction() && tStatus.opacity == 0) {
					// フェードアウト完了後にレイヤーを削除する
					avg.tCanvasDelta.deleteList.add(layerId);
				}
			} else {
				float total = command.endTime - command.startTime;
				float current = currentTime - command.startTime;
				float r;
				if (command.accel == 1 || command.accel == 0) {
					r = current / total;
				} else if (command.accel > 0) {
					r = (float) Math.pow(current / total, command.accel);
				} else {
					r = 1 - (float) Math.pow(1 - current / total, Math.abs(command.accel));
				}
				tCurrent.opacity = Math.round(((Integer) (command.start) + ((Integer) (command.end) - (Integer) (command.start))
						* r));
				renewFlag = true;
				break;
			}
		}
		if (tOpacity.isAction() == false) {
			tCurrent.opacity = tStatus.opacity;
		}
		// Any camera offset asks for a redraw on every tick, because render adds it to the
		// position of layers that use shift.
		if (avg.tCanvasDelta.cameraOffsetX != 0 || avg.tCanvasDelta.cameraOffsetY != 0) {
			renewFlag = true;
		}

		// The transition is applied last, so it works on top of the tweened values. While it runs,
		// it asks for a redraw every tick.
		if (tTrans != null) {
			if (tTrans.isFinish(currentTime)) {
				// A transition that fades opacity to exactly 0 hides the layer once it finishes.
				if (tTrans.o != null && tTrans.o.end == 0.0f) {
					avg.tCanvasDelta.hideLayer(layerId);
				}
				tTrans = null;
			} else {
				// Position channels are added as offsets, scale channels multiply, and the opacity
				// channel replaces the tweened opacity.
				if (tTrans.x != null)
					tCurrent.origin.x += tTrans.x.get(currentTime);
				if (tTrans.y != null)
					tCurrent.origin.y += tTrans.y.get(currentTime);
				if (tTrans.sx != null)
					tCurrent.scale.x *= tTrans.sx.get(currentTime);
				if (tTrans.sy != null)
					tCurrent.scale.y *= tTrans.sy.get(currentTime);
				if (tTrans.o != null)
					tCurrent.opacity = Math.round(tTrans.o.get(currentTime));
			}
			renewFlag = true;
		}
		// The frame animation can change the filename, which drops the bitmap so the next render
		// loads the new frame.
		if (tAnim != null) {
			String filename = tAnim.tick(currentTime);
			if ("-".equals(filename))
				tAnim = null;
			else if ("/".equals(filename)) {
				tAnim = null;
				avg.tCanvasDelta.deleteList.add(layerId);
			} else if (filename != null) {
				// Frame changes are skipped while skipping is on and the environment setting that
				// turns animation off during skip is enabled.
				if (avg.globaldata.environment.getAnimOffSkipping() && avg.isSkip()) {
					// skip
				} else {
					setFilename(filename);
				}
			}
		}
		// On each tick, a new flake is added with a chance of 1 in 15 for mode 3 and 1 in 10
		// otherwise, up to 50 flakes. Flakes whose tick returns false are removed.
		if (tStatus.snow > 0) {
			int probability = tStatus.snow == 3 ? 15 : 10;
			if ((int) (Math.random() * probability) == 1 && snowList.size() < 50)
				snowList.add(new TSnow(tStatus.snow, SystemClock.uptimeMillis()));
			for (Iterator<TSnow> it = snowList.iterator(); it.hasNext();) {
				if (!it.next().tick())
					it.remove();
			}
			renewFlag = true;
		}
		// A running snow2 field needs a redraw every frame, because render is what moves its
		// particles.
		if (tSnow2.mode > 0)
			renewFlag = true;

		// The mask helper is told to refresh only on ticks that changed something.
		if (renewFlag)
			this.tImageMask.renew();
		return renewFlag;
	}

	/**
	 * Draws the layer from the values tick computed. A visible layer loads its bitmap if needed
	 * and draws either the snow flakes, the snow2 field, or the transformed image. A hidden layer
	 * frees its bitmaps and drops its tweens.
	 */
	public void render(Canvas canvas) {
		if (tStatus.visible) {
			// Loading is lazy: nothing happens when image is already present or there is no
			// filename.
			loadImage();
			if (image != null) {
				float absscalex = Math.abs(tCurrent.scale.x);
				float absscaley = Math.abs(tCurrent.scale.y);
				// While snow is on, only the flakes are drawn from the layer image, and the
				// layer's own transform, mask and opacity are skipped.
				if (tStatus.snow > 0) {
					// Drawing state is saved here and restored at the end, and each mode 3
					// rotation is undone right after that flake is drawn.
					int count = canvas.getSaveCount();
					canvas.save();
					drawable.setAntiAlias(false);
					for (TSnow snow : snowList) {
						int imageWidth = (int) (image.getWidth() * snow.size);
						int imageHeight = (int) (image.getHeight() * snow.size);
						drawable.setAlpha(snow.alpha);
						drawable.setBounds(snow.x, snow.y, snow.x + imageWidth, snow.y + imageHeight);
						// Mode 3 flakes spin around their own centre.
						if (snow.mode == 3) {
							canvas.rotate(snow.rotate, snow.x + imageWidth / 2, snow.y + imageHeight / 2);
							drawable.draw(canvas);
							canvas.rotate(-snow.rotate, snow.x + imageWidth / 2, snow.y + imageHeight / 2);
						} else {
							drawable.draw(canvas);
						}
					}
					canvas.restoreToCount(count);
					renewFlag = false;
					return;
				} else if (tSnow2.mode > 0) {
					tSnow2.render(canvas);
					renewFlag = false;
					return;
				}

				// オーナーレイヤーの位置を加算する
				float ownerx = 0;
				float ownery = 0;
				// A layer with an ownerId follows that layer by adding the owner's current
				// position. An ownerId with no matching layer adds nothing.
				if (tStatus.ownerId != null && avg.tCanvasDelta.layerMap.containsKey(tStatus.ownerId)) {
					TImageDelta owner = avg.tCanvasDelta.layerMap.get(tStatus.ownerId);
					ownerx = owner.tCurrent.origin.x;
					ownery = owner.tCurrent.origin.y;
				}

				// カメラ移動時処理
				float x;
				float y;
				float w;
				float h;
				// Camera layers are placed relative to the camera position and scaled by both the
				// canvas scale and the camera zoom. Their half-size (w and h) is scaled by the
				// zoom only.
				if (tStatus.camera) {
					float scale = avg.tScreenStatus.canvasScale * avg.tCanvasDelta.cameraScale;
					x = (tCurrent.origin.x + ownerx - avg.tCanvasDelta.cameraX) * scale;
					y = (tCurrent.origin.y + ownery - avg.tCanvasDelta.cameraY) * scale;
					w = image.getWidth() * absscalex * avg.tCanvasDelta.cameraScale / 2;
					h = image.getHeight() * absscaley * avg.tCanvasDelta.cameraScale / 2;
				} else {
					float scale = avg.tScreenStatus.canvasScale;
					x = (tCurrent.origin.x + ownerx) * scale;
					y = (tCurrent.origin.y + ownery) * scale;
					w = image.getWidth() * absscalex / 2;
					h = image.getHeight() * absscaley / 2;
				}

				float left;
				float right;
				float top;
				float bottom;
				// With shift on, the camera offset moves the box as well.
				if (tStatus.shift) {
					// With topLeft, the position is the top-left corner. For example, with a
					// centerX of 480, x 0 and an image 200 px wide, topLeft gives left 480 and
					// right 680, while the centred case gives 380 and 580.
					if (tStatus.topLeft) {
						left = centerX + x + avg.tCanvasDelta.cameraOffsetX;
						right = centerX + x + w * 2 + avg.tCanvasDelta.cameraOffsetX;
						top = centerY + y + avg.tCanvasDelta.cameraOffsetY;
						bottom = centerY + y + h * 2 + avg.tCanvasDelta.cameraOffsetY;
					} else {
						left = centerX + x - w + avg.tCanvasDelta.cameraOffsetX;
						right = centerX + x + w + avg.tCanvasDelta.cameraOffsetX;
						top = centerY + y - h + avg.tCanvasDelta.cameraOffsetY;
						bottom = centerY + y + h + avg.tCanvasDelta.cameraOffsetY;
					}
				} else {
					if (tStatus.topLeft) {
						left = centerX + x;
						right = centerX + x + w * 2;
						top = centerY + y;
						bottom = centerY + y + h * 2;
					} else {
						left = centerX + x - w;
						right = centerX + x + w;
						top = centerY + y - h;
						bottom = centerY + y + h;
					}
				}
				// The scaling is corrected so the pivot point set by setCenter stays in the same
				// place on screen.
				float shiftX;
				float shiftY;
				// 中心点を基準に拡大したときのずれを補正する
				shiftX = tStatus.center.x * absscalex - tStatus.center.x;
				// For example, center.x 50 at scale 2 gives shiftX 50. The box moves left 50 px,
				// so the point 50 px right of the image centre ends up where it was at scale 1.
				shiftY = tStatus.center.y * absscaley - tStatus.center.y;
				float shiftedLeft = left - shiftX;
				float shiftedTop = top - shiftY;
				float shiftedRight = right - shiftX;
				float shiftedBottom = bottom - shiftY;
				// Mirroring is fixed before the box is saved, so a negative scale draws a flipped
				// bitmap inside a box whose size uses the absolute scale.
				checkImage(tCurrent.scale.x, tCurrent.scale.y);

				tCurrent.left = Math.round(shiftedLeft);
				tCurrent.top = Math.round(shiftedTop);
				tCurrent.right = Math.round(shiftedRight);
				tCurrent.bottom = Math.round(shiftedBottom);
				// The rotation pivot is the centre of the box plus the center offset times the
				// signed scale.
				tCurrent.rx = (shiftedRight - shiftedLeft) / 2 + shiftedLeft + tStatus.center.x * tCurrent.scale.x;
				tCurrent.ry = (shiftedBottom - shiftedTop) / 2 + shiftedTop + tStatus.center.y * tCurrent.scale.y;
				// A mask file (maskname) replaces the normal drawing path: the layer is drawn into
				// a bitmap the size of the mask and its alpha is cut by the mask.
				if (tStatus.maskname != null && !tStatus.maskname.equals("")) {
					// The composite is built only once. Changes to the position or opacity
					// afterwards are not shown until imageRecycle drops maskimage, for example
					// through setFilename or setMask.
					if (maskimage == null) {
						Bitmap blend = avg.tStorageBeta.loadImage(tStatus.maskname);
						int bitmapWidth = blend.getWidth();
						int bitmapHeight = blend.getHeight();
						Canvas tempCanvas = null;
						// If allocation runs out of memory, it tries again at ARGB_4444 after a
						// garbage collection. If that also fails, maskimage stays null and no
						// composite is drawn.
						try {
							maskimage = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
							tempCanvas = new Canvas(maskimage);
							maskdrawable = new BitmapDrawable(avg.getResources(), maskimage);
						} catch (OutOfMemoryError e) {
							System.gc();
							try {
								maskimage = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444);
								tempCanvas = new Canvas(maskimage);
								maskdrawable = new BitmapDrawable(avg.getResources(), maskimage);
							} catch (OutOfMemoryError e2) {
						
							}
						}
						if (maskimage != null) {
							// The layer is drawn into the composite at its screen box, so the mask
							// file is laid out in canvas coordinates.
							drawable.setBounds(Math.round(shiftedLeft), Math.round(shiftedTop), Math.round(shiftedRight), Math.round(shiftedBottom));
							drawable.setAntiAlias(false);
							drawable.setAlpha(tCurrent.opacity);
							drawable.draw(tempCanvas);

							// マスク画像の青成分を画像のアルファに掛ける
							int[] blendPixels = new int[bitmapWidth];
							// The pixels are handled one row at a time to keep the temporary
							// arrays to the width of the bitmap.
							int[] imagePixels = new int[bitmapWidth];
							for (int row = 0; row < bitmapHeight; row++) {
								blend.getPixels(blendPixels, 0, bitmapWidth, 0, row, bitmapWidth, 1);
								maskimage.getPixels(imagePixels, 0, bitmapWidth, 0, row, bitmapWidth, 1);
								for (int col = 0; col < bitmapWidth; col++) {
									int imageAlpha = imagePixels[col] >> 24 & 0x000000ff;
									int maskBlue = blendPixels[col] & 0x000000ff;
									// The new alpha is the top byte of blue times alpha shifted
									// left by 16, which is about blue*alpha/256. For example, 255
									// and 255 give 65025 (0xFE01), which becomes alpha 254.
									imagePixels[col] = (imagePixels[col] & 0x00ffffff) | (((maskBlue * imageAlpha)) << 16 & 0xff000000);
								}
								maskimage.setPixels(imagePixels, 0, bitmapWidth, 0, row, bitmapWidth, 1);
							}
						}
						// The mask file is only needed while building the composite.
						blend.recycle();
					}
					// The composite is drawn at the canvas origin, because it is already laid out
					// in screen coordinates.
					if (tCurrent.opacity != 0 && maskdrawable != null) {
						maskdrawable.setBounds(0, 0, maskimage.getWidth(), maskimage.getHeight());
						maskdrawable.setAntiAlias(false);
						maskdrawable.setAlpha(tCurrent.opacity);
						maskdrawable.draw(canvas);
					}
				} else if (tCurrent.opacity != 0) {
					// With TImageMask in use, drawing goes to it along with the computed box and
					// the blend mode. Otherwise the image is drawn rotated around rx and ry.
					if (this.tImageMask.isMaskUse()) {
						this.tImageMask.draw(canvas, drawable, this.tCurrent, tStatus.porterDuffMode);
					} else {
						// Only this draw rotates the canvas, so the canvas state is saved before
						// and restored after it.
						int count = canvas.getSaveCount();
						canvas.save();
						drawable.setBounds(tCurrent.left, tCurrent.top, tCurrent.right, tCurrent.bottom);
						drawable.setAntiAlias(false);
						drawable.setAlpha(tCurrent.opacity);
						canvas.rotate(tCurrent.rotate, tCurrent.rx, tCurrent.ry);
						drawable.draw(canvas);
						canvas.restoreToCount(count);
					}
				}
			}
		} else {
			// A hidden layer keeps no bitmaps and no move, scale, rotate, opacity, shake or quake
			// state. Showing it again reloads the image and starts from the resting values.
			imageRecycleAll();
			tMove.clear();
			tScale.clear();
			tRotate.clear();
			tOpacity.clear();
			tShake.clear();
			tQuake.clear();
		}

		// Clearing here means the next tick reports only changes made after this frame.
		renewFlag = false;
	}

	/**
	 * Loads the current file when no bitmap is held. The result is unmirrored, so matrixx and
	 * matrixy are reset and checkImage mirrors it again if the scale is negative.
	 */
	private void loadImage() {
		if (image == null && tStatus.filename != null) {
			imageRecycle();
			// Earlier bitmaps are freed before the new one is loaded.
			image = avg.tStorageBeta.loadImage(tStatus.filename);
			matrixx = 1;
			matrixy = 1;
			// A failed load clears the filename, so the load is not tried again on every frame.
			if (image == null) {
				tStatus.filename = null;
				return;
			}
			drawable = new BitmapDrawable(avg.getResources(), image);
			// The blend mode is set on each new drawable, because setBlend only updates the
			// drawable that exists at that time.
			drawable.getPaint().setXfermode(new PorterDuffXfermode(tStatus.porterDuffMode));
			renewFlag = true;
			// The mirrored copy for snow2 is made only when snow2 is already on at load time.
			if (this.tSnow2.mode > 0) {
				Matrix m = new Matrix();
				m.preScale(-1, 1);
				image2 = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, false);
				drawable2 = new BitmapDrawable(avg.getResources(), image2);
			}
		}
	}

	/**
	 * Makes this layer show a copy of the current back buffer, avg.tCanvasDelta.backImage, falling
	 * back to ARGB_4444 when memory runs out. The setters at the end reset the transform and clear
	 * any position, scale, rotate and opacity tweens.
	 */
	public void capture() {
		imageRecycleAll();
		try {
			image = Bitmap.createBitmap(avg.tCanvasDelta.backImage.getWidth(), avg.tCanvasDelta.backImage.getHeight(),
					Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			System.gc();
			try {
				image = Bitmap.createBitmap(avg.tCanvasDelta.backImage.getWidth(),
						avg.tCanvasDelta.backImage.getHeight(), Bitmap.Config.ARGB_4444);
			} catch (OutOfMemoryError e2) {
		
			}
		}
		// If both allocations fail, the layer is left with no image.
		if (image == null)
			return;
		Canvas tempCanvas = new Canvas(image);
		tempCanvas.drawBitmap(avg.tCanvasDelta.backImage, 0, 0, null);
		drawable = new BitmapDrawable(avg.getResources(), image);
		drawable.getPaint().setXfermode(new PorterDuffXfermode(tStatus.porterDuffMode));
		renewFlag = true;
		// The filename is set by hand, because this bitmap does not come from storage.
		tStatus.filename = "capture";
		// The capture is not mirrored, whatever the layer held before.
		matrixx = 1;
		matrixy = 1;
		this.setXY(0, 0);
		this.setScale(1);
		this.setRotate(0);
		this.setOpacity(255);
	}

	/**
	 * Keeps the bitmap's mirroring in line with the sign of the scale on each axis, reloading the
	 * file and building a flipped copy when a sign changes. It does nothing while both signs match
	 * matrixx and matrixy.
	 */
	private void checkImage(float scalex, float scaley) {
		// 拡大率の符号が変わったら反転画像を作り直す
		boolean recycleFlag = false;

		// Zero counts as positive, so a scale of 0 uses the unmirrored bitmap.
		if (scalex >= 0 && matrixx < 0) {
			matrixx = 1;
			recycleFlag = true;
		}
		if (scalex < 0 && matrixx >= 0) {
			matrixx = -1;
			recycleFlag = true;
		}

		if (scaley >= 0 && matrixy < 0) {
			matrixy = 1;
			recycleFlag = true;
		}
		// A new flip on y needs a rebuild too. The else branch returns early only when no axis
		// changed.
		if (scaley < 0 && matrixy >= 0) {
			matrixy = -1;
		} else if (recycleFlag == false)
			return;

		if (tStatus.filename != null) {
			imageRecycle();
			// The flipped copy is made from the file freshly loaded from storage, not from the
			// current bitmap.
			Bitmap temp = avg.tStorageBeta.loadImage(tStatus.filename);
			if (temp == null) {
				tStatus.filename = null;
				return;
			}
			Matrix matrix = new Matrix();
			matrix.preScale(matrixx, matrixy);
			// For example, with matrixx -1 and matrixy 1, the bitmap is mirrored left to right.
			image = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, false);
			// createBitmap can return the same instance when no change is needed, and in that case
			// the source must not be recycled.
			if (temp != image)
				temp.recycle();
			drawable = new BitmapDrawable(avg.getResources(), image);
			drawable.getPaint().setXfermode(new PorterDuffXfermode(tStatus.porterDuffMode));
			renewFlag = true;
		}
	}

	/**
	 * Frees all bitmaps, including the mask helper's, and resets the layer to its default state.
	 */
	public void destroyImage() {
		imageRecycleAll();
		initialize();
	}

	/**
	 * Frees this layer's bitmaps and then the mask helper's.
	 */
	public void imageRecycleAll() {
		imageRecycle();
		this.tImageMask.recycle();
	}

	/**
	 * Recycles every bitmap the layer holds and sets each reference to null, so loadImage and the
	 * mask path build them again on the next visible render.
	 */
	private void imageRecycle() {
		if (this.image != null) {
			this.image.recycle();
			this.image = null;
		}
		if (this.drawable != null) {
			if (this.drawable.getBitmap() != null)
				this.drawable.getBitmap().recycle();
			this.drawable = null;
		}
		if (maskimage != null) {
			this.maskimage.recycle();
			this.maskimage = null;
		}
		if (maskdrawable != null) {
			if (this.maskdrawable.getBitmap() != null)
				this.maskdrawable.getBitmap().recycle();
			this.maskdrawable = null;
		}
		if (this.image2 != null) {
			this.image2.recycle();
			this.image2 = null;
		}
		if (this.drawable2 != null) {
			if (this.drawable2.getBitmap() != null)
				this.drawable2.getBitmap().recycle();
			this.drawable2 = null;
		}
	}

	/**
	 * Any filename change drops the bitmaps, so the next visible render loads the new file. A
	 * redraw is asked for only when the name really differs.
	 */
	public void setFilename(String filename) {
		if (!filename.equals(tStatus.filename))
			renewFlag = true;
		tStatus.setFilename(filename);
		imageRecycle();
	}

	public String getFilename() {
		return tStatus.filename;
	}

	/**
	 * Dropping the bitmaps also removes the cached mask composite, so render builds it again with
	 * the new mask.
	 */
	public void setMask(String maskname) {
		tStatus.maskname = maskname;
		imageRecycle();
	}

	/**
	 * Controls the TImageMask path, which is separate from maskname. A null filename clears it.
	 */
	public void setMask2(String filename, int x, int y) {
		if (filename == null)
			this.tImageMask.clear();
		else
			this.tImageMask.setMask(filename, x, y);
	}

	/**
	 * Maps a blend name to its PorterDuff mode. A name not in the list is still stored in blend,
	 * but the previous mode stays.
	 */
	public void setBlend(String blend) {
		tStatus.blend = blend;
		if ("clear".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.CLEAR;
		} else if ("src".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.SRC;
		} else if ("dst".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.DST;
		} else if ("src_over".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.SRC_OVER;
		} else if ("dst_over".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.DST_OVER;
		} else if ("src_in".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.SRC_IN;
		} else if ("dst_in".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.DST_IN;
		} else if ("src_out".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.SRC_OUT;
		} else if ("dst_out".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.DST_OUT;
		} else if ("src_atop".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.SRC_ATOP;
		} else if ("dst_atop".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.DST_ATOP;
		} else if ("xor".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.XOR;
		} else if ("darken".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.DARKEN;
		} else if ("lighten".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.LIGHTEN;
		} else if ("multiply".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.MULTIPLY;
		} else if ("screen".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.SCREEN;
		} else if ("add".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.ADD;
		} else if ("overlay".equals(blend)) {
			tStatus.porterDuffMode = PorterDuff.Mode.OVERLAY;
		}
		// Only the current drawable is updated here. Drawables created later get the mode when
		// they are built.
		if (drawable != null)
			drawable.getPaint().setXfermode(new PorterDuffXfermode(tStatus.porterDuffMode));
	}

	/**
	 * The owner's current position is added in render, so this layer is placed relative to it.
	 */
	public void setOwnerId(String id) {
		tStatus.ownerId = id;
	}

	/**
	 * Starts the named transition preset from offsetTime. An unknown name does nothing, and a
	 * negative time uses the preset's own duration.
	 */
	public void setShow(String name, int time, long offsetTime) {
		if (avg.tScript.tTransParams.containsKey(name)) {
			// キャラクター画像はファイル名の3文字目で移動量の倍率を変える
			float moveRate = 1;
			// For character layers, a filename whose third character is '2' makes movement 1.5
			// times larger, '0' makes it 0.6 times, and anything else leaves it at 1.
			if (tStatus.ischaracter && tStatus.filename.length() > 3) {
				char c = tStatus.filename.charAt(2);
				switch (c) {
				case '2':
					moveRate = 1.5f;
					break;
				case '0':
					moveRate = 0.6f;
					break;
				}
			}
			tTrans = new TTrans(avg.tScript.tTransParams.get(name), time, offsetTime, moveRate);
		}
	}

	/**
	 * Sets the position at once, both resting and current, and drops any queued absolute moves.
	 */
	public void setXY(int x, int y) {
		if (tStatus.origin.x != x || tCurrent.origin.y != y)
			renewFlag = true;
		tCurrent.origin.x = tStatus.origin.x = x;
		tCurrent.origin.y = tStatus.origin.y = y;
		tMove.clear();
	}

	/**
	 * Returns the resting position, not the position on screen during a move.
	 */
	public TPoint getXY() {
		return tStatus.origin;
	}

	public void setScale(float size) {
		setScale(size, size);
	}

	/**
	 * Sets the scale at once on both axes and drops any scale tween.
	 */
	public void setScale(float sizex, float sizey) {
		if (tStatus.scale.x != sizex || tStatus.scale.y != sizey)
			renewFlag = true;
		tCurrent.scale.x = tStatus.scale.x = sizex;
		tCurrent.scale.y = tStatus.scale.y = sizey;
		tScale.clear();
	}

	public TFPoint getScale() {
		return tStatus.scale;
	}

	/**
	 * Sets the rotation at once and drops any rotate tween.
	 */
	public void setRotate(int rotate) {
		if (tStatus.rotate != rotate)
			renewFlag = true;
		tCurrent.rotate = tStatus.rotate = rotate;
		tRotate.clear();
	}

	public int getRotate() {
		return tStatus.rotate;
	}

	/**
	 * Sets the opacity at once and drops any opacity tween.
	 */
	public void setOpacity(int opacity) {
		if (tStatus.opacity != opacity)
			renewFlag = true;
		tCurrent.opacity = tStatus.opacity = opacity;
		tOpacity.clear();
	}

	public int getOpacity() {
		return tStatus.opacity;
	}

	/**
	 * Sets the pivot offset from the image centre, in image pixels, which render uses for the
	 * scale correction and the rotation pivot.
	 */
	public void setCenter(int x, int y) {
		tStatus.center.x = x;
		tStatus.center.y = y;
	}

	public TPoint getCenter() {
		return tStatus.center;
	}

	public void setMove(int x, int y, int time, long currentTime, boolean flag) {
		setMove(x, y, time, 1, currentTime, flag);
	}

	/**
	 * Queues an absolute move to (x, y).
	 */
	public void setMove(int x, int y, int time, int accel, long currentTime, boolean flag) {
		// time is the duration in ms and accel the easing exponent. A new move starts from the end
		// of the last queued move, or from the resting position when none is queued.
		TAction<?>.Command lastCommand = tMove.getLast();
		if (lastCommand == null)
			tMove.add(new TPoint(tStatus.origin.x, tStatus.origin.y), new TPoint(x, y), time, currentTime, accel);
		else
			tMove.add((TPoint) lastCommand.end, new TPoint(x, y), time, currentTime, accel);
		// With flag on, the target becomes the resting position, so the layer stays there once the
		// queue empties. With it off, the layer goes back to its old resting position.
		if (flag) {
			tCurrent.origin.x = tStatus.origin.x = x;
			tCurrent.origin.y = tStatus.origin.y = y;
		}
	}

	public void setMoveOffset(int offsetx, int offsety, int time, long currentTime, boolean flag) {
		setMoveOffset(offsetx, offsety, time, 1, currentTime, flag);
	}

	/**
	 * Like setMove, but the target is the starting point plus the offset. For example, a queued
	 * move ending at (100, 0) plus an offset of (20, 5) queues a move to (120, 5).
	 */
	public void setMoveOffset(int offsetx, int offsety, int time, int accel, long currentTime, boolean flag) {
		TAction<?>.Command lastCommand = tMove.getLast();
		if (lastCommand == null)
			tMove.add(new TPoint(tStatus.origin.x, tStatus.origin.y), new TPoint(tStatus.origin.x + offsetx,
					tStatus.origin.y + offsety), time, currentTime, accel);
		else
			tMove.add(
					(TPoint) lastCommand.end,
					new TPoint(((TPoint) lastCommand.end).x + offsetx, ((TPoint) lastCommand.end).y + offsety), time,
					currentTime, accel);
		// With flag on, only the resting origin moves by the offset, and tCurrent catches up on
		// the next tick.
		if (flag) {
			tStatus.origin.x += offsetx;
			tStatus.origin.y += offsety;
		}
	}

	/**
	 * Adds one additive move. Each param is "x,y,time[,accel]", evaluated as script expressions.
	 * The steps chain from offset (0,0), so the offsets are relative to the layer's position.
	 */
	public void setActionMove(List<String> params, boolean loop, long currentTime) {
		TAction<TPoint> action = new TAction<TPoint>();
		action.loop = loop;
		tActionMove.add(action);
		for (String param : params) {
			String[] str = param.split(",");
			int x = 0;
			int y = 0;
			int time = 0;
			int accel = 1;
			// A param with fewer than three parts adds a zero offset of zero length with linear
			// easing.
			if (str.length >= 3) {
				x = avg.tScript.getExpression(str[0]);
				y = avg.tScript.getExpression(str[1]);
				time = avg.tScript.getExpression(str[2]);
				if (str.length >= 4)
					accel = avg.tScript.getExpression(str[3]);
			}
			TAction<TPoint>.Command lastCommand = action.getLast();
			if (lastCommand == null) {
				action.add(new TPoint(0, 0), new TPoint(x, y), time, currentTime, accel);
			} else {
				action.add(lastCommand.end, new TPoint(x, y), time, currentTime, accel);
			}
		}
	}

	public void setScale(float size, int time, int accel, long currentTime, boolean flag) {
		setScale(size, size, time, accel, currentTime, flag);
	}

	/**
	 * Queues a scale tween on both axes, starting from the end of the last queued scale or from
	 * the resting scale. flag makes the target the resting scale.
	 */
	public void setScale(float sizex, float sizey, int time, int accel, long currentTime, boolean flag) {
		TAction<TFPoint>.Command lastCommand = tScale.getLast();
		if (lastCommand == null)
			tScale.add(new TFPoint(tStatus.scale.x, tStatus.scale.y), new TFPoint(sizex, sizey), time, currentTime,
					accel);
		else
			tScale.add(lastCommand.end, new TFPoint(sizex, sizey), time, currentTime, accel);
		if (flag) {
			tStatus.scale.x = sizex;
			tStatus.scale.y = sizey;
		}
	}

	/**
	 * Queues a rotation tween in the same way. flag makes the target the resting angle.
	 */
	public void setRotate(int rotate, int time, int accel, long currentTime, boolean flag) {
		TAction<Integer>.Command lastCommand = tRotate.getLast();
		if (lastCommand == null)
			tRotate.add(tStatus.rotate, rotate, time, currentTime, accel);
		else
			tRotate.add(lastCommand.end, rotate, time, currentTime, accel);
		if (flag)
			tStatus.rotate = rotate;
	}

	/**
	 * Queues an opacity tween in the same way. flag makes the target the resting opacity, which
	 * setAfterDelete and tick check for 0.
	 */
	public void setOpacity(int opacity, int time, int accel, long currentTime, boolean flag) {
		TAction<Integer>.Command lastCommand = tOpacity.getLast();
		if (lastCommand == null)
			tOpacity.add(tStatus.opacity, opacity, time, currentTime, accel);
		else
			tOpacity.add(lastCommand.end, opacity, time, currentTime, accel);
		if (flag) {
			tStatus.opacity = opacity;
		}
	}

	/**
	 * Deletes the layer now if it is already fully transparent. Otherwise it waits for an opacity
	 * tween to end at a resting opacity of 0.
	 */
	public void setAfterDelete() {
		if (tStatus.opacity == 0) {
			avg.tCanvasDelta.deleteLayer(layerId);
		} else {
			afterDelete = true;
		}
	}

	/**
	 * Passes the shake settings to TShake, and tick adds the offset it returns to the position.
	 */
	public void setShake(int vertical, int horizontal, int vinterval, int hinterval, int interval, long currentTime) {
		tShake.set(vertical, horizontal, vinterval, hinterval, interval, currentTime);
	}

	/**
	 * Passes the quake settings to TQuake, and tick adds the offset it returns to the position.
	 */
	public void setQuake(int vertical, int horizontal, int interval, int duration, long currentTime) {
		tQuake.set(vertical, horizontal, interval, duration, currentTime);
	}

	/**
	 * Stops both absolute and additive moves. With flag on, the last computed position, including
	 * any additive, shake or quake offsets, becomes the resting position.
	 */
	public void stopMove(boolean flag) {
		if (tMove.isAction())
			renewFlag = true;
		tMove.clear();
		if (flag)
			setXY((int) (tCurrent.origin.x), (int) (tCurrent.origin.y));
		for (TAction<TPoint> action : tActionMove) {
			if (action.isAction())
				renewFlag = true;
		}
		tActionMove.clear();
	}

	/**
	 * With flag on, the scale reached at the last tick becomes the resting scale.
	 */
	public void stopScale(boolean flag) {
		if (tScale.isAction())
			renewFlag = true;
		tScale.clear();
		if (flag)
			setScale(tCurrent.scale.x, tCurrent.scale.y);
	}

	/**
	 * With flag on, the angle reached is cut to an int and becomes the resting angle.
	 */
	public void stopRotate(boolean flag) {
		if (tRotate.isAction())
			renewFlag = true;
		tRotate.clear();
		if (flag)
			setRotate((int) (tCurrent.rotate));
	}

	/**
	 * With fromNow on, the opacity reached at the last tick becomes the resting opacity.
	 */
	public void stopOpacity(boolean fromNow) {
		if (tOpacity.isAction())
			renewFlag = true;
		tOpacity.clear();
		if (fromNow)
			this.setOpacity(tCurrent.opacity);
	}

	/**
	 * Replaces any running frame animation. Timing starts from the first tick after this call.
	 */
	public void setAnim(String fileformat, int interval, String params) {
		tAnim = new TAnim(fileformat, interval, params);
	}

	/**
	 * Shows the script's last numbered frame and then ends the animation.
	 */
	public void stopAnim() {
		if (tAnim != null) {
			String filename = tAnim.stop();
			if (filename != null)
				setFilename(filename);
			tAnim = null;
		}
	}

	public void stopShake() {
		if (tShake.isAction())
			renewFlag = true;
		tShake.clear();
	}

	public void stopQuake() {
		if (tQuake.isAction())
			renewFlag = true;
		tQuake.clear();
	}

	/**
	 * Stops every tween, the frame animation, shake and quake. fromNow decides whether the values
	 * reached become the resting values. The transition and snow keep running.
	 */
	public void stopAnimation(boolean fromNow) {
		stopMove(fromNow);
		stopScale(fromNow);
		stopRotate(fromNow);
		stopOpacity(fromNow);
		stopAnim();
		stopShake();
		stopQuake();
	}

	/**
	 * Turning loop on keeps the current move queue going forever, and getParam saves it.
	 */
	public void setMoveLoop(boolean loop) {
		tMove.loop = loop;
	}

	public void setScaleLoop(boolean loop) {
		tScale.loop = loop;
	}

	public void setRotateLoop(boolean loop) {
		tRotate.loop = loop;
	}

	public void setOpacityLoop(boolean loop) {
		tOpacity.loop = loop;
	}

	/**
	 * Returns true while the absolute move or any additive move still has commands.
	 */
	public boolean isMove() {
		boolean actionFlag = false;
		for (TAction<TPoint> action : tActionMove) {
			actionFlag |= action.isAction();
		}
		return (tMove.isAction() || actionFlag);
	}

	public boolean isScale() {
		return tScale.isAction();
	}

	public boolean isRotate() {
		return tRotate.isAction();
	}

	public boolean isOpacity() {
		return tOpacity.isAction();
	}

	/**
	 * Counts the tweens and the transition only. Frame animation, shake, quake and snow do not
	 * count.
	 */
	public boolean isAnimation() {
		return (isMove() || isScale() || isRotate() || isOpacity() || tTrans != null);
	}

	/**
	 * Level and order are stored and saved here and ask for a redraw when they change.
	 */
	public void setLevel(int level) {
		if (tStatus.level != level)
			renewFlag = true;
		tStatus.level = level;
	}

	public int getLevel() {
		return tStatus.level;
	}

	public void setOrder(int order) {
		if (tStatus.order != order)
			renewFlag = true;
		tStatus.order = order;
	}

	public int getOrder() {
		return tStatus.order;
	}

	/**
	 * Marks the layer as a character, which turns on the filename-based move rate in setShow.
	 */
	public void setIsCharacter(boolean ischaracter) {
		tStatus.ischaracter = ischaracter;
	}

	public boolean isCharacter() {
		return tStatus.ischaracter;
	}

	/**
	 * Hides the layer. The next render then frees its bitmaps and drops its tweens.
	 */
	public void clearImage() {
		setVisible(false);
	}

	/**
	 * The flag is inverted when stored, so passing true stops the layer from following the camera.
	 */
	public void setNocamera(boolean nocamera) {
		tStatus.camera = !nocamera;
	}

	/**
	 * The flag is inverted when stored, so passing true stops the camera offset from being added.
	 */
	public void setNoshift(boolean noshift) {
		tStatus.shift = !noshift;
	}

	/* package */void setTopLeft(boolean flag) {
		// Makes the position the top-left corner of the image instead of its centre.
		tStatus.topLeft = flag;
	}

	/* package */void setSnow(int mode) {
		// Sets the snow mode, and for any mode except 3 seeds 30 flakes so the screen is not empty
		// at the start.
		this.tStatus.snow = mode;
		if (mode != 3) {
			// The flakes' start times are set 9000 ms back in steps of 300, so the first tick
			// moves them between 9000 and 300 ms of fall. Mode 3 adds no flakes here, and they
			// come only from tick.
			long time = SystemClock.uptimeMillis() - 9000;
			// 初期化処理（mode=3以外）
			for (int i = 0; i < 30; i++) {
				snowList.add(new TSnow(this.tStatus.snow, time));
				time += 300;
			}
		}
	}

	/* package */void setSnow2(int mode, int count, int amplitude, int vx, int vy, int vz, float scale) {
		// Sets up and starts the snow2 field, replacing any particles it had.
		this.tSnow2.init(mode, count, amplitude, vx, vy, vz, scale);
	}

	/**
	 * Asks for a redraw and then restores the layer from a saved string, returning false when the
	 * string has too few fields.
	 */
	public boolean setParam(String param) {
		renewFlag = true;
		return this.tStatus.setParam(param);
	}

	/**
	 * Returns the string that setParam reads back.
	 */
	public String getParam() {
		return this.tStatus.getParam();
	}

	/**
	 * Shows resting values, not the values computed for the current frame.
	 */
	public String getDebugString() {
		return "'" + tStatus.filename + "' (" + tStatus.origin.x + "," + tStatus.origin.y + ") scale=("
				+ tStatus.scale.x + "," + tStatus.scale.y + ") rotate=" + tStatus.rotate + " alpha=" + tStatus.opacity
				+ " level=" + tStatus.level + (tStatus.visible ? " visible" : "");
	}

	/**
	 * Drops the transition at once, without the hide that a finished fade to 0 would have
	 * triggered.
	 */
	public void deleteTrans() {
		this.tTrans = null;
	}

}
