/*
 * Pairs a product name with its yield, both held as text.
 */
package nz.co.oblatec.geomastermobile;

public class Yield
{
    public String product;
	public String yield;
	
	public Yield(String product, String yield)
	{
		this.product = product;
		this.yield = yield;		
	}
}
