/*
 * Single-method callback interface; implementers supply defaultSelectedCallback, which takes no
 * arguments and returns nothing.
 */
package nz.co.oblatec.geomastermobile;

public interface DefaultEmailSelectedCallback {

	public void defaultSelectedCallback();
}
