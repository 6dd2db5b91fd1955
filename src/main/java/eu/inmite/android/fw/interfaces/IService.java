package eu.inmite.android.fw.interfaces;

/**
 * Simple empty interface, marking a class as a service. Needed because of service locator.
 */
public interface IService
{
}
