/*
 * Properties describing one user: full name, phone and registration flag. The user must not be
 * null, since its getters are called in the constructor.
 */
package co.prisator.marcopolo.backend.logging;

import co.prisator.marcopolo.backend.models.User;

import java.util.HashMap;

final class MemberProperties
        extends HashMap<String, Object>
    {
        final User member;

        MemberProperties(final User member)
        {
            super();
            this.member = member;
            this.put("Name", this.member.getFullName());
            this.put("Phone", this.member.getPhone());
            this.put("Registered", Boolean.valueOf(this.member.isRegistered()));
        }
    }
