package app.base;

/**
 * Base marker interface; it declares no members.
 */
public interface BaseInterface {

}
