/*
 * Holds a user record whose name is fixed at construction, while the password and the secret
 * question and answer are set later and stay null until set.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * A user of the site.
 */
public class User {
	private final String username;
	private String password;
	private String secretQuestion;
	private String secretAnswer;

	public User(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Can be null; DotNetStoreBase.toUser builds users without setting a password.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSecretQuestion() {
		return secretQuestion;
	}

	public void setSecretQuestion(String secretQuestion) {
		this.secretQuestion = secretQuestion;
	}

	public String getSecretAnswer() {
		return secretAnswer;
	}

	public void setSecretAnswer(String secretAnswer) {
		this.secretAnswer = secretAnswer;
	}
}
