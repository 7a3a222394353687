package cz.dorvezo.theme.rule;

/**
 * A styling rule of the theme, applied to views.
 */
public class Rule
{
}
