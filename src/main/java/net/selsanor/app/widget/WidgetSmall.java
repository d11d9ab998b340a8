/*
 * Small widget provider; WidgetRender finds its ids by this class.
 */
package net.selsanor.app.widget;

public class WidgetSmall extends WidgetBase {}
