/*
 * Declares an interface that adds no members to BaseInterface.
 */
package app.sources;

import app.base.BaseInterface;

public interface ErrorSource extends BaseInterface {

}
