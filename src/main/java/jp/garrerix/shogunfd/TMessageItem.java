/*
 * Holds the laid-out content of one message as a flat item list, split into lines and links by
 * item index. Characters, voice cues and commands are appended in order. newLine records where the
 * next line starts, so each line spans from its begin to the next line's begin, or to the end of
 * the list. clear empties everything and opens a first line, which getCurrentLine relies on.
 */
package jp.garrerix.shogunfd;

import android.graphics.Point;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * メッセージレイヤーに表示される文章の構造を管理する。
 */
	class TMessageItem
	{
		List<Item> items = new ArrayList<Item>();
		List<Line> lines = new ArrayList<Line>();
		List<Link> links = new ArrayList<Link>();

		/**
		 * Item kinds. A character item carries position and style fields, while voice and command
		 * items store only their string in com.
		 */
		static final int TypeChr = 0;
		static final int TypeVoice = 1;
		static final int TypeCom = 2;
		static class Item
		{
			int type;
			// TypeChr: 通常テキストデータ
			char c;
			int x;
			int y;
			int size;
			int color;
			int shadowColor;
			int borderColor;
			int pitch;
			int speed;
			int gid;
			List<Item> ruby = null;
			// TypeCom: コマンド
			String com = null;

			// TypeChr
			Item(int t, char ch, int tx, int ty, int s, int c, int sc, int bc, int p, int sp, int g)
			{
				type = t;
				this.c = ch;
				x = tx;
				y = ty;
				size = s;
				color = c;
				shadowColor = sc;
				borderColor = bc;
				pitch = p;
				speed = sp;
				gid = g;
			}

			// TypeVoice
			// TypeCom
			Item(int t, String cm)
			{
				// Non-character items get gid -1.
				gid = -1;
				type = t;
				com = cm;
			}
		}
		class Line
		{
			int begin;
			int totalSize;
			int maxSize;
			Point point;

			Line(int b)
			{
				begin = b;
				totalSize = 0;
				maxSize = 0;
				point = new Point(0, 0);
			}
			Line(int b, Point p)
			{
				begin = b;
				totalSize = 0;
				maxSize = 0;
				// Copies the offset, so later changes to the caller's Point do not move the line.
				point = new Point(p);
			}
		}
		// #link
		class Link
		{
			String com;
			String param;
			int begin;
			int end;

			/**
			 * end is not set here; it stays 0 until the caller assigns it.
			 */
			Link(String c, String p, int b)
			{
				com = c;
				param = p;
				begin = b;
			}
		}

		void clear()
		{
			items.clear();
			lines.clear();
			links.clear();
			newLine();
		}
		void clear(Point p)
		{
			items.clear();
			lines.clear();
			links.clear();
			newLine(p);
		}

		void addChr(char ch, int tx, int ty, int s, int c, int sc, int bc, int p, int sp, int g)
		{
			Item item = new Item(TypeChr, ch, tx, ty, s, c, sc, bc, p, sp, g);
			items.add(item);
		}

		void addVoice(String name)
		{
			items.add(new Item(TypeVoice, name));
		}

		void addCom(String com)
		{
			items.add(new Item(TypeCom, com));
		}

		void newLine()
		{
			lines.add(new Line(items.size()));
		}

		void newLine(Point offset)
		{
			lines.add(new Line(items.size(), offset));
		}

		Link addLink(String c, String p, int b)
		{
			Link link = new Link(c, p, b);
			links.add(link);
			return link;
		}

		/**
		 * Needs at least one line, which clear or newLine provides.
		 */
		Line getCurrentLine() { return lines.get(lines.size() - 1); }

		Pair<Integer, Integer> getBeginEnd(int lineNo)
		{
			if (lineNo >= lines.size())
				return null;
			int begin = lines.get(lineNo).begin;
			int end = lineNo < lines.size() - 1 ?
					lines.get(lineNo + 1).begin : items.size();
			return new Pair<Integer, Integer>(begin, end);
		}

		boolean isItemNoMessage()
		{
			// Also true for an empty list, or for one holding only voice and command items.
			for (Item item : items)
			{
				if (item.type == TypeChr)
					return false;
			}
			return true;
		}
	}
