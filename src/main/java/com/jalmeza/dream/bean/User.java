/*
 * Holds a user as parsed from JSON: the token, the numeric id and the username, each tied to its
 * key by @JSONField. Stand.signIn sets only the token before saving.
 */
package com.jalmeza.dream.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class User
{

	@JSONField(name = "token")
	private String token;

	@JSONField(name = "id")
	private int id;

	@JSONField(name = "username")
	private String username;

	public String getToken()
	{
		return token;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}
}
