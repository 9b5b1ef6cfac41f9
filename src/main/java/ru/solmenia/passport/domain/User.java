/*
 * Serializable account record: the one constructor fills every field and getters read them back.
 * Setters exist only for avatar, balance, password, token and synchronize, so email and name keep
 * their constructed values for the object's life.
 */
package ru.solmenia.passport.domain;

import java.io.Serializable;

public class User implements Serializable {

    /**
     * A fixed stream version, so Java serialization keeps reading objects written by an earlier
     * build for as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private long id;
    private String email;
    private String token;
    private String name;
    private String password;
    private String avatar;
    private int balance;
    private boolean synchronize;

    /**
     * Stores each argument as given, in field order, with no checks. Null strings and any balance,
     * including a negative one, are kept.
     */
    public User(long id, String email, String token, String name, String password, String avatar,
            int balance, boolean synchronize) {
        this.id = id;
        this.email = email;
        this.token = token;
        this.name = name;
        this.password = password;
        this.avatar = avatar;
        this.balance = balance;
        this.synchronize = synchronize;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isSynchronize() {
        return synchronize;
    }

    public void setSynchronize(boolean synchronize) {
        this.synchronize = synchronize;
    }
}
