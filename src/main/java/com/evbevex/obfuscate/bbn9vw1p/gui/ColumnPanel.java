package com.evbevex.obfuscate.bbn9vw1p.gui;

import java.awt.Panel;

//A panel whose children are laid out horizontally
public class ColumnPanel extends Panel
{
	/**
	 * Defaults to no spacing and no inset.
	 */
	public ColumnPanel()
	{
		this( 0 );
	}

	public ColumnPanel( int spacing )
	{
		this( spacing, 0 );
	}

	public ColumnPanel( int spacing, int inset )
	{
		super();
		setLayout( new ColumnLayout( spacing, inset ) );
	}
}
