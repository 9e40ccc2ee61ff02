/*
 * Builds a name plate from configured images and resizes the name text view to fit it. In plain
 * mode, a single background image sets the plate size. In transform mode, left and right end
 * pieces frame a centre piece that stretches with the name. resize reads the name width from the
 * text view's first line, then aligns, squeezes or stretches and updates the layout params. The
 * debug layout config adds red and blue outlines.
 */
package jp.garrerix.shogunfd;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

////////////////////////////////////////////////////////////
// TMessageNameView
////////////////////////////////////////////////////////////
	class TMessageNameView extends TMessageLayout
	{
		private TMessageConfig.Config config;

		private ImageView bg;
		private ImageView bgLeft;	// trans=1用
		private ImageView bgRight;

		TMessageNameView(Avg avg, TMessageConfig.Config config)
		{
			super(avg);
			this.config = config;
			Bitmap body = avg.tStorageBeta.loadImage(config.name.image_file);
			// Stays 0×0 when the image is missing, which leaves a plain-mode plate with no size.
			FrameLayout.LayoutParams bodyFlp = new FrameLayout.LayoutParams(0, 0);

			if (body != null)
			{
				bodyFlp.width = getScaled(body.getWidth());
				bodyFlp.height = getScaled(body.getHeight());
				bg = new ImageView(avg);
				bg.setImageBitmap(body);
				addView(bg, bodyFlp);
			}

			if (!config.name.transform)
			{
				setLayoutParams(new MakeFLP(getScaled(config.name.image_x), getScaled(config.name.image_y), bodyFlp.width, bodyFlp.height));
			}
			else
			{
				// The end pieces load from the base image name with "l" and "r" appended.
				Bitmap bodyLeft = avg.tStorageBeta.loadImage(config.name.image_file + "l");
				Bitmap bodyRight = avg.tStorageBeta.loadImage(config.name.image_file + "r");
				FrameLayout.LayoutParams bodyLeftFlp = new FrameLayout.LayoutParams(0, 0);
				FrameLayout.LayoutParams bodyRightFlp = new FrameLayout.LayoutParams(0, 0);

				// 左画像右画像を配置する
				if (bodyLeft != null)
				{
					bodyLeftFlp.width = getScaled(bodyLeft.getWidth());
					bodyLeftFlp.height = getScaled(bodyLeft.getHeight());
					bgLeft = new ImageView(avg);
					bgLeft.setImageBitmap(bodyLeft);
					addView(bgLeft, bodyLeftFlp);
				}

				if (bodyRight != null)
				{
					bodyRightFlp.width = getScaled(bodyRight.getWidth());
					bodyRightFlp.height = getScaled(bodyRight.getHeight());
					bgRight = new ImageView(avg);
					bgRight.setImageBitmap(bodyRight);
					addView(bgRight, bodyRightFlp);
				}

				// 配置された画像を中央画像の配置に用いる
				bodyFlp.leftMargin = bodyLeftFlp.width;
				// The pieces sit side by side: the centre after the left width, the right after
				// left plus centre. For example, widths 20, 100 and 20 give offsets 20 and 120 and
				// a plate 140 wide.
				bodyRightFlp.leftMargin = bodyLeftFlp.width + bodyFlp.width;

				// 配置された各画像の幅を用いて親のサイズを決定する
				setLayoutParams(
					new MakeFLP(getScaled(config.name.image_x),
						getScaled(config.name.image_y),
						bodyFlp.width + bodyLeftFlp.width + bodyRightFlp.width,
						bodyFlp.height));
			}

			// Debug layout draws a red outline around the plate and a blue box over the configured
			// name area.
			if (avg.tDebugConfig.messagelayout)
			{
				GradientDrawable s = new GradientDrawable();
				s.setStroke(2, Color.RED);
				setBackground(s);

				FrameLayout name = new FrameLayout(avg);
				s = new GradientDrawable();
				s.setStroke(2, Color.BLUE);
				name.setBackground(s);
				addView(name, new MakeFLP(getScaled(config.name.rect_x),
						getScaled(config.name.rect_y),
						getScaled(config.name.frame_width),
						getScaled(config.name.rect_height)));
			}
		}

		void release()
		{
			removeAllViews();
		}

		// param: この時点のTMessageCanvasView
		void resize(TMessageCanvasView param)
		{
			// trans=0の場合
			if (!config.name.transform)
			{
				FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)param.getLayoutParams();

				// Width of the first line in canvas units; the text view must hold at least one
				// line.
				int nameWidth = param.tMessageItem.lines.get(0).totalSize;
				// 画像ないし文字が短い
				if (nameWidth <= config.name.frame_width)
				{
					// Align 0, 1 and 2 place the name left, centred or right within the frame;
					// other values keep the current margin. For example, rect_x 10, frame 200 and
					// name 120 centred give 10 + 40 = 50 before scaling.
					switch(config.name.align)
					{
						case 1:  // center
							flp.leftMargin = getScaled(config.name.rect_x + (config.name.frame_width - nameWidth) / 2);
							break;
						case 2:  // right
							flp.leftMargin = getScaled(config.name.rect_x + config.name.frame_width - nameWidth);
							break;
						case 0:  // left
							flp.leftMargin = getScaled(config.name.rect_x);
							break;
						default:
							break;
					}
					flp.width = getScaled(config.name.rect_width);
					param.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				// 画像ないし文字が長い
				else
				{
					flp.leftMargin = getScaled(config.name.rect_x);
					// A name longer than the frame shrinks the width by rect_width / nameWidth.
					// For example, frame 200, rect 220 and name 400 give 200 / (400/220) = 110
					// before scaling, and FIT_XY squeezes the text into it.
					flp.width = getScaled(config.name.frame_width / (nameWidth / (float)config.name.rect_width));
					param.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				param.setLayoutParams(flp);
			}
			else
			{
				// trans=1の場合
				FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)param.getLayoutParams();

				// Requires the centre, left and right images to have been loaded in the
				// constructor.
				int nameWidth = param.tMessageItem.lines.get(0).totalSize;
				FrameLayout.LayoutParams flpBg = (FrameLayout.LayoutParams)bg.getLayoutParams();
				FrameLayout.LayoutParams flpLeft = (FrameLayout.LayoutParams)bgLeft.getLayoutParams();
				FrameLayout.LayoutParams flpRight = (FrameLayout.LayoutParams)bgRight.getLayoutParams();

				// topは変更の必要がなさそう
				// 左の画像分の幅を取る
				flp.leftMargin = flpLeft.width;
				// Only the centre piece stretches to the scaled name width; the right piece is
				// then placed after it.
				flpBg.leftMargin = flpLeft.width;
				// 文字幅に対応させられるのは背景だけ
				flpBg.width = getScaled(nameWidth);
				// 背景を元に右の画像を配置する
				flpRight.leftMargin = flpLeft.width + flpBg.width;
				param.setLayoutParams(flp);
				bg.setLayoutParams(flpBg);
				bg.setScaleType(ImageView.ScaleType.FIT_XY);
				bgRight.setLayoutParams(flpRight);
				// 左右と背景の画像の幅によって親の幅を決定する
				setLayoutParams(new MakeFLP(getScaled(config.name.image_x),
					getScaled(config.name.image_y),
					flpBg.width + flpLeft.width + flpRight.width,
					flpBg.height));
			}
		}
	}
