package com.jalmeza.dream.bean;

/**
 * Answer's "expert_new" object; none of its members is read yet.
 */
public class Expert
{
}
