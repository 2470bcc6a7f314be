/*
 * Product record: title and description start as empty strings, while categories and billingplans
 * stay null until assigned.
 */
package com.sollario.subscriptionservice.subscription.object.thirdparty.amember;

import java.util.ArrayList;
import java.util.HashMap;

public class AmemberProProduct
{
	public String title = "";
	public ArrayList<String> categories;
	public int productid;
	public String description = "";
    public HashMap<String, String> billingplans;
}
