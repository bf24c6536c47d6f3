/*
 * Data holder for one answer, filled by fastjson. Each @JSONField name maps a JSON key onto its
 * field, for example avatar_key onto avatar and expert_new onto a nested Expert. Identity rests on
 * floor alone, so hashed collections treat answers with the same floor as one.
 */
package com.jalmeza.dream.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class Answer
{

	@JSONField(name = "floor")
	private String floor;

	@JSONField(name = "user_id")
	private String userId;

	@JSONField(name = "question_id")
	private String questionId;

	@JSONField(name = "id")
	private String answerId;

	@JSONField(name = "good_count")
	private int goodCount;

	@JSONField(name = "good")
	private String good;

	@JSONField(name = "content")
	private String content;

	@JSONField(name = "type")
	private int type;

	@JSONField(name = "attachment")
	private String attachment;

	@JSONField(name = "time")
	private int time;

	/**
	 * Starts as an empty string, so it stays non-null when the parsed JSON has no answered_floor
	 * key.
	 */
	@JSONField(name = "answered_floor")
	private String answeredFloor = "";

	@JSONField(name = "answered_content")
	private String answeredContent;

	@JSONField(name = "answered_type")
	private String answeredType;

	@JSONField(name = "answered_user_id")
	private String answeredUserId;

	@JSONField(name = "answered_time")
	private int answeredTime;

	@JSONField(name = "avatar_key")
	private String avatar;

	@JSONField(name = "expert_new")
	private Expert expert;

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getAvatar()
	{
		return avatar;
	}

	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
	}

	public Expert getExpert()
	{
		return expert;
	}

	public void setExpert(Expert expert)
	{
		this.expert = expert;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getQuestionId()
	{
		return questionId;
	}

	public void setQuestionId(String questionId)
	{
		this.questionId = questionId;
	}

	public String getAnswerId()
	{
		return answerId;
	}

	public void setAnswerId(String answerId)
	{
		this.answerId = answerId;
	}

	public int getGoodCount()
	{
		return goodCount;
	}

	public void setGoodCount(int goodCount)
	{
		this.goodCount = goodCount;
	}

	public String getGood()
	{
		return good;
	}

	public void setGood(String good)
	{
		this.good = good;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getAttachment()
	{
		return attachment;
	}

	public void setAttachment(String attachment)
	{
		this.attachment = attachment;
	}

	public int getTime()
	{
		return time;
	}

	public void setTime(int time)
	{
		this.time = time;
	}

	public String getAnsweredContent()
	{
		return answeredContent;
	}

	public void setAnsweredContent(String answeredContent)
	{
		this.answeredContent = answeredContent;
	}

	public String getAnsweredType()
	{
		return answeredType;
	}

	public void setAnsweredType(String answeredType)
	{
		this.answeredType = answeredType;
	}

	public String getAnsweredUserId()
	{
		return answeredUserId;
	}

	public void setAnsweredUserId(String answeredUserId)
	{
		this.answeredUserId = answeredUserId;
	}

	public int getAnsweredTime()
	{
		return answeredTime;
	}

	public void setAnsweredTime(int answeredTime)
	{
		this.answeredTime = answeredTime;
	}

	public String getFloor()
	{
		return floor;
	}

	public void setFloor(String floor)
	{
		this.floor = floor;
	}

	public String getAnsweredFloor()
	{
		return answeredFloor;
	}

	public void setAnsweredFloor(String answeredFloor)
	{
		this.answeredFloor = answeredFloor;
	}

	/**
	 * Only floor is compared: two answers with floor "3" are equal even when their ids or content
	 * differ, so a HashSet keeps only one of them. floor must be non-null here.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		Answer answer = (Answer) o;
		return floor.equals(answer.floor);
	}

	/**
	 * Hashes floor alone so that objects equal under equals always share a hash code.
	 */
	@Override
	public int hashCode()
	{
		return floor.hashCode();
	}
}
