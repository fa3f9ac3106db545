/*
 * Stacks a container's children top to bottom at their preferred sizes, separated by the spacing,
 * inside the equal margins passed to the base class plus the container's own insets.
 */
package com.evbevex.obfuscate.bbn9vw1p.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

public class RowLayout extends RowOrColumnLayout
{
	public RowLayout( int spacing, int inset )
	{
		super( spacing, inset, inset, inset, inset );
	}

	protected Dimension calculateSize( Container parent, boolean forPreferred )
	{
		Component[] child = parent.getComponents();
		Insets insets = parent.getInsets();

		int maxWidth = 0, totalHeight = 0;
		for( int i = 0; i < child.length; i++ )
		{
			Dimension d = forPreferred
			              ? child[i].getPreferredSize()
			              : child[i].getMinimumSize();

			maxWidth = Math.max( maxWidth, d.width );
			totalHeight += d.height;
		}
		// Example: with children of 30x10 and 50x20, spacing 5, inset 2 and zero container insets,
		// the size is 2+50+2 = 54 wide and 2+5+30+2 = 39 high.
		return new Dimension( insets.left + left +
			                  maxWidth +
			                  right + insets.right,
			                  insets.top + top +
			                  ( spacing * ( child.length - 1 ) ) +
			                  totalHeight +
			                  bottom + insets.bottom );
	}

	public void layoutContainer( Container parent )
	{
		Component[] child = parent.getComponents();
		Insets insets = parent.getInsets();
		int y = insets.top + top;
		for( int i = 0; i < child.length; i++ )
		{
			Dimension pref = child[i].getPreferredSize();
			// Squishy children fill the full inner width. All children share the same left edge.
			if( squishy.contains( child[i] ) )
				pref.width = parent.getSize().width -
				             insets.left - left - right -
				             insets.right;
			if( stretchy == child[i] )
				pref.height += parent.getSize().height -
				               parent.getPreferredSize().height;
			child[i].setBounds( insets.left + left, y, pref.width, pref.height );
			y += pref.height + spacing;
		}
	}
}
