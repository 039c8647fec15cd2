package com.brarezo.myfirstsliderinvaders;

// listener to notify MyFirstSlider activity of navigation events from a screen
public interface NavigationListener 
{
	public void onButtonPressed(int screenNumber);
	public void onBack();
}
