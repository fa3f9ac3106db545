package com.evbevex.obfuscate.bbn9vw1p.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.Vector;

// Base for layout managers that place their components in a single line.
// The "stretchy" component grows along the line to take up any excess
// real-estate; all of the "squishy" components are stretched across
// the line to fill the container.
public abstract class RowOrColumnLayout implements LayoutManager
{
	int spacing, left, top, right, bottom;
	Component stretchy;
	Vector squishy = new Vector( 10 );

	public RowOrColumnLayout( int spacing, int left, int top, int right, int bottom )
	{
		this.spacing = spacing;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void addLayoutComponent( String position, Component c )
	{
		// A null or empty position gives the component no role, but it is still laid out, since
		// the subclasses place every child of the parent.
		if( position == null || position.equals( "" ) )
			return ;
		// There is only one stretchy component, so a later one replaces the earlier.
		if( position.equals( "Stretchy" ) )
			stretchy = c;
		else if( position.equals( "Squishy" ) )
			squishy.addElement( c );
		else if( position.equals( "StretchyAndSquishy" ) ||
			position.equals( "SquishyAndStretchy" ) )
		{
			stretchy = c;
			squishy.addElement( c );
		}
		else
			print( "RowOrColumnLayout: bad position: '" + position + "'" );
	}

	public void removeLayoutComponent( Component c )
	{
		// Clears both roles so that a removed component no longer affects the layout.
		if( stretchy == c )
			stretchy = null;
		squishy.removeElement( c );
	}

	public Dimension preferredLayoutSize( Container parent )
	{
		return calculateSize( parent, true );
	}

	public Dimension minimumLayoutSize( Container parent )
	{
		return calculateSize( parent, false );
	}

	protected abstract Dimension calculateSize( Container parent, boolean forPreferred );

	private final static void print( Object s )
	{
		System.out.println( s );
	}
}
