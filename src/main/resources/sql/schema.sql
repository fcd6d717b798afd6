-- Tables and function that the security module reads and writes (PostgreSQL 11 or later).

-- hex SHA-256 of a text; passwords are stored only as this
CREATE FUNCTION sha256g(text) RETURNS text LANGUAGE sql IMMUTABLE
    AS $$ SELECT encode(sha256(convert_to($1, 'UTF8')), 'hex') $$;

CREATE TABLE users (
    id serial PRIMARY KEY,
    username text NOT NULL UNIQUE,
    -- nullable: disableUser removes the email of a deleted account
    email text UNIQUE,
    password text NOT NULL,
    organisation text,
    name text,
    surname text,
    language text,
    clientapp text,
    enabled boolean NOT NULL DEFAULT false,
    regsecret text,
    confirmedat timestamp,
    pwresetsecret text,
    pwresetapp text,
    disabledat timestamp,
    lastlogin timestamp,
    allowedworkspacecount integer NOT NULL DEFAULT 0
);

CREATE TABLE session_store (
    sessionid text PRIMARY KEY,
    username text NOT NULL,
    expires timestamp NOT NULL DEFAULT timezone('utc'::text, now()) + interval '20 minutes'
);

-- an expiry of the epoch means the key never expires
CREATE TABLE apikeys (
    apikey text PRIMARY KEY,
    userid integer NOT NULL REFERENCES users (id),
    enabled boolean NOT NULL DEFAULT true,
    expires timestamp NOT NULL DEFAULT 'epoch'
);
