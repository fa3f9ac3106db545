/*
 * Lays out a container's children left to right on one line at their preferred sizes, separated by
 * the spacing, inside the equal margins passed to the base class plus the container's own insets.
 */
package com.evbevex.obfuscate.bbn9vw1p.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

public class ColumnLayout extends RowOrColumnLayout
{
	public ColumnLayout( int spacing, int inset )
	{
		super( spacing, inset, inset, inset, inset );
	}

	protected Dimension calculateSize( Container parent, boolean forPreferred )
	{
		Component[] child = parent.getComponents();
		Insets insets = parent.getInsets();

		int maxHeight = 0, totalWidth = 0;
		for( int i = 0; i < child.length; i++ )
		{
			Dimension d = forPreferred
			              ? child[i].getPreferredSize()
			              : child[i].getMinimumSize();

			maxHeight = Math.max( maxHeight, d.height );
			totalWidth += d.width;
		}
		// Example: with children of 30x10 and 50x20, spacing 5, inset 2 and zero container insets,
		// the size is 2+5+80+2 = 89 wide and 2+20+2 = 24 high.
		return new Dimension( insets.left + left +
			                  ( spacing * ( child.length - 1 ) ) +
			                  totalWidth +
			                  right + insets.right,
			                  insets.top + top +
			                  maxHeight +
			                  bottom + insets.bottom );
	}

	public void layoutContainer( Container parent )
	{
		Component[] child = parent.getComponents();
		Insets insets = parent.getInsets();
		int x = insets.left + left;
		for( int i = 0; i < child.length; i++ )
		{
			Dimension pref = child[i].getPreferredSize();
			// Squishy children fill the full inner height instead of keeping their preferred
			// height.
			if( squishy.contains( child[i] ) )
				pref.height = parent.getSize().height -
				              insets.top - top - bottom - insets.bottom;
			if( stretchy == child[i] )
				pref.width += parent.getSize().width -
				              parent.getPreferredSize().width;
			child[i].setBounds( x, insets.top + top, pref.width, pref.height );
			x += pref.width + spacing;
		}
	}
}
