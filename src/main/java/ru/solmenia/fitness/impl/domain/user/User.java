/*
 * Serializable account record; the executors fill it from NetworkManagementService calls and store
 * it through LocalContext.setUser. The constructor sets most fields, and only avatar and
 * lastVisitToWeb can change afterwards through setters. The expiry is an epoch-millisecond Long,
 * since it is passed to new Date. The expiry and lastVisitToWeb are boxed, so either may be null.
 */
package ru.solmenia.fitness.impl.domain.user;

import java.io.Serializable;
import java.util.Date;

public class User implements Serializable {

    /**
     * A fixed serialization id, so serialized instances do not depend on a computed one.
     */
    private static final long serialVersionUID = 304328745032383620L;
    private long id;
    private String email;
    private String token;
    private Long expiryDate;
    private String name;
    private String password;
    private String avatar;
    private Long lastVisitToWeb;

    /**
     * Leaves id at 0 and every reference field null.
     */
    public User() {
    }

    /**
     * lastVisitToWeb is not a parameter and stays null until setLastVisitToWeb is called.
     */
    public User(long id, String email, String token, Long expiryDate, String name, String password,
            String avatar) {
        super();
        this.id = id;
        this.email = email;
        this.token = token;
        this.expiryDate = expiryDate;
        this.name = name;
        this.password = password;
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getEmail() {
        return email;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public long getId() {
        return id;
    }

    public Long getLastVisitToWeb() {
        return lastVisitToWeb;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setLastVisitToWeb(Long lastVisitToWeb) {
        this.lastVisitToWeb = lastVisitToWeb;
    }

    /**
     * Prints only the email, token and expiry; the name, password and avatar are left out.
     */
    @Override
    public String toString() {
        // expiryDate may be null, and unboxing a null Long for new Date throws
        // NullPointerException, so it is checked first.
        return "User [email=" + email + ", token=" + token + ", expiryDate="
                + (expiryDate == null ? null : new Date(expiryDate)) + "]";
    }

}
