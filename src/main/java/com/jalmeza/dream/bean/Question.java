/*
 * Holds one question as the JSON API returns it. fastjson binds each field to its JSON key through
 * @JSONField, so renaming a Java field does not change the key it maps to. The adapters read these
 * values to fill the question rows.
 */
package com.jalmeza.dream.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class Question
{

	@JSONField(name = "id")
	private String id;

	@JSONField(name = "content")
	private String content;

	@JSONField(name = "image")
	private String image;

	@JSONField(name = "user_id")
	private String userId;

	/**
	 * In seconds.
	 */
	@JSONField(name = "time")
	private int time;

	/**
	 * The question row shows this count followed by " 回复", for example "0 回复".
	 */
	@JSONField(name = "answer_count")
	private int answerCount;

	/**
	 * 1 when the caller collected it, else 0.
	 */
	@JSONField(name = "collect")
	private int collect;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public int getTime()
	{
		return time;
	}

	public void setTime(int time)
	{
		this.time = time;
	}

	public int getAnswerCount()
	{
		return answerCount;
	}

	public void setAnswerCount(int answerCount)
	{
		this.answerCount = answerCount;
	}

	public int getCollect()
	{
		return collect;
	}

	public void setCollect(int collect)
	{
		this.collect = collect;
	}
}
